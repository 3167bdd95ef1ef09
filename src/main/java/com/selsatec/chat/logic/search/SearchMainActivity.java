/*
 * Main search screen covering friends, groups and message summaries, in that order, which is also
 * the order of the labels in the summary.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import searchmodule.SearchFriendsModule;
import searchmodule.SearchGroupsModule;
import searchmodule.SearchMsgSummaryModule;

public class SearchMainActivity extends AbstractSearchActivity {
    @SuppressWarnings("rawtypes")
    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new SearchFriendsModule(), new SearchGroupsModule(),
                new SearchMsgSummaryModule()));
    }
}
