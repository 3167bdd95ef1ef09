/*
 * Search screen limited to message summaries: its only module is a SearchMsgSummaryModule.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import searchmodule.SearchMsgSummaryModule;

public class SearchMsgSummaryActivity extends AbstractSearchActivity {
    @SuppressWarnings("rawtypes")
    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new SearchMsgSummaryModule()));
    }

}
