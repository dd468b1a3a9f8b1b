/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.RecipientInformationStore.
 */
package cn.seltezo.core.ext.bc.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecipientInformationStore {
    private final List<RecipientInformation> recipients;

    RecipientInformationStore(List<RecipientInformation> recipients) {
        this.recipients = recipients;
    }

    /** An ArrayList of RecipientInformation. */
    public Collection<RecipientInformation> getRecipients() {
        return new ArrayList<>(recipients);
    }
}
