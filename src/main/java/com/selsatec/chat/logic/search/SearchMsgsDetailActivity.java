/*
 * Searches the messages of one summary, which is read from the "msgSummarySS" intent extra after
 * the base flags. The summary is wrapped in a SearchMsgsDetailModule as the only module.
 */
package com.selsatec.chat.logic.search;

import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;

import java.util.Arrays;
import java.util.List;

import searchmodule.SearchMsgsDetailModule;

public class SearchMsgsDetailActivity extends AbstractSearchActivity {

    private MsgSummaryContentDTO msgSummary = null;

    @SuppressWarnings("rawtypes")
    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new SearchMsgsDetailModule(msgSummary)));
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        // Must be set here in onPrepare, because addSearchTypes reads it when onInitData builds
        // the module list.
        msgSummary = (MsgSummaryContentDTO) getIntent()
                .getSerializableExtra("msgSummarySS");
    }
}
