package org.jalrenor.mc.jpd.repository;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.JpdId;
import org.jvnet.hk2.annotations.Contract;

@Contract
public interface JpdWriteRepository {

    /**
     * Deleting an absent JPD does nothing; a JPD that a grid topology uses gives a conflict.
     */
    void deleteByJpdId(JpdId jpdId);

    /**
     * Stores the JPD and sets its id.
     */
    void addJpd(Jpd jpd);

    /**
     * Keeps the tokens of the stored URL. When the URL changes, updateJpdAndRemoveTokens is used
     * instead.
     */
    void updateJpd(Jpd jpd);

    /**
     * Updates the JPD and removes the tokens stored for its previous URL.
     */
    void updateJpdAndRemoveTokens(JpdBaseUrl currentUrl, Jpd jpd);

    void replaceJpdLifeCycleLink(JpdId jpdId, LifecycleLinkResult lifecycleLinkResult);
}
