/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.SignerInformationStore.
 */
package cn.seltezo.core.ext.bc.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SignerInformationStore {
    private final List<SignerInformation> signers;

    SignerInformationStore(List<SignerInformation> signers) {
        this.signers = signers;
    }

    /** An ArrayList of SignerInformation. */
    public Collection<SignerInformation> getSigners() {
        return new ArrayList<>(signers);
    }
}
