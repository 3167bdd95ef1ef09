/*
 * Search screen limited to friends: its only module is a SearchFriendsModule.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import searchmodule.SearchFriendsModule;

public class SearchFriendsActivity extends AbstractSearchActivity {
    @SuppressWarnings("rawtypes")
    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new SearchFriendsModule()));
    }

}
