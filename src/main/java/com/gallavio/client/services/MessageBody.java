/*
 * Builds an HTML email body that shares a set of items through a public landing page link. The
 * link is fetched once from a media-set manager and cached in landingPageResponse, so later calls
 * reuse it whatever arguments they pass. The body text is then assembled from localized strings,
 * with placeholders filled in.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.sapisync.sapi.IMediaSetSapiManager;
import com.gallavio.sapisync.sapi.MediaSetSapiManagerFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

public class MessageBody {


    private static final String TAG_LOG = "MessageBody";

    private String body;

    private MediaSetLandingPageResponse landingPageResponse = null;

    private RefreshablePlugin refreshablePlugin;
    private Localization localization;
    private Controller controller;

    public MessageBody(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.localization = controller.getLocalization();
        this.controller = controller;
    }

    /**
     * Only the first call's arguments matter; later calls return the cached response even for
     * different items or a different label.
     */
    public MediaSetLandingPageResponse getLandingPageResponse(Vector itemIdsForExportOperation, Label labelForItemsToBeExported, String mid) {
        if(landingPageResponse == null) {
            landingPageResponse = retrieveLandingPageURL(
                    itemIdsForExportOperation,
                    labelForItemsToBeExported, mid);

        }
        return landingPageResponse;
    }

    /**
     * Returns null when the landing page has no URL, leaving body unchanged; otherwise it stores
     * the new body and returns it.
     */
    String makeMessageForItems(Vector itemIdsForExportOperation, Label labelForItemsToBeExported, String mid) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "message body handling begins for itemIds: "
                    + itemIdsForExportOperation);
        }
        if(landingPageResponse == null) {
            landingPageResponse = retrieveLandingPageURL(
                    itemIdsForExportOperation,
                    labelForItemsToBeExported, mid);

        }
        if(landingPageResponse.getUrl() != null) {
            String landingPageURL = landingPageResponse.getUrl();
            body = shareItemViaEmail(itemIdsForExportOperation, landingPageURL);
        } else
            return null;

        return body;
    }

    public String getBody() {
        return body;
    }

    /**
     * Builds the text of an email message to share the given items
     * @param itemIds
     */
    private String shareItemViaEmail(Vector itemIds, String url) {
        // Placeholders are replaced after all pieces are joined, so they may appear in any of the
        // localized strings. The link line ends without a newline, so the warning text follows on
        // the same line.
        StringBuffer sb = new StringBuffer();
        String appName =  localization.getLanguage("share_via_email_body_ad");
        sb.append(localization.getLanguageWithNumber("share_via_email_body_intro", refreshablePlugin.getTag(),itemIds.size())).append('\n');
        sb.append("<a href=\""+url+"\">"+url+"</a>");
        sb.append(localization.getLanguage("share_via_email_body_warning")).append('\n');
        sb.append(appName).append('\n');
        sb.append(localization.getLanguage("share_via_email_body_link")).append('\n');
        String text = sb.toString();
        text = StringUtil.replaceAll(text, "${APP_DOWNLOAD_URL}", controller.getCustomization().getPortalURL());
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", localization.getLanguage("service_name"));
        text = StringUtil.replaceAll(text, "${APP_NAME}", localization.getLanguage("app_name"));
        return text;
    }


    /**
     * call the SAPI to get the public link for access itemIds
     * @param itemIds
     */
    private MediaSetLandingPageResponse  retrieveLandingPageURL(Vector itemIds, Label labelForItemsToBeExported, String mid) {
        // A label takes precedence over the item ids. Without one, a null or empty mid selects the
        // overload that takes only the ids.
        MediaSetSapiManagerFactory factory = MediaSetSapiManagerFactory.getNewInstance(refreshablePlugin);
        IMediaSetSapiManager sapiManager = factory.getMediaSetSapiManager();
        if(labelForItemsToBeExported != null) {
            return sapiManager.saveMediaSetForLabel(labelForItemsToBeExported);
        } else if (StringUtil.isNullOrEmpty(mid)) {
            return sapiManager.saveMediaSetForItems(itemIds);
        } else {
            return sapiManager.saveMediaSetForItems(itemIds, mid);
        }
    }

}
