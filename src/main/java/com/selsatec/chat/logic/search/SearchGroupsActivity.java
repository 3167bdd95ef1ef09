/*
 * Search screen limited to groups: its only module is a SearchGroupsModule.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import searchmodule.SearchGroupsModule;

public class SearchGroupsActivity extends AbstractSearchActivity {

    @SuppressWarnings("rawtypes")
    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new SearchGroupsModule()));
    }

}
