/*
 * Wraps one in-app message in a FrameLayout and, when show is called, adds the child view that
 * matches the message's campaign type. The constructor only stores the message and callback, so
 * nothing is visible until show runs. Child views report back through this class as an
 * InAppActionListener, or for Html through an anonymous listener. Those events become onStarted,
 * onHide or onClosePermanently calls on the InAppCallback. destroy releases the sized and html
 * children, and getExpandStatus asks whichever child show created.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.minevel.common.MinevelLogger;
import com.syleza.qg.R;

/**
 * Hosts one in-app message and builds the view for its campaign type, forwarding start,
 * permanent-close and hide events to the owning InAppCallback.
 */
public class InAppContainerView extends FrameLayout implements com.minevel.aiqua.sdk.inapp.InAppActionListener {
    /**
     * Message being shown; its type chooses the child view and its notification id goes with every
     * hide and permanent-close report.
     */
    com.minevel.aiqua.sdk.inapp.model.InAppContent inAppMessage;
    private final InAppCallback callback;
    /**
     * Each child view field below is set by the show branch for its campaign type and stays null
     * otherwise.
     */
    com.minevel.aiqua.sdk.inapp.ui.BadgeLayout floatingView;
    private final Context context;
    com.minevel.aiqua.sdk.inapp.ui.InAppWebLayout sizedView;
    com.minevel.aiqua.sdk.inapp.ui.InAppLayout htmlView;
    com.minevel.aiqua.sdk.inapp.ui.CreativeStudioView creativeStudioView;
    /**
     * Set by show; while it is null, getExpandStatus falls through to false.
     */
    private InAppManager.CampaignType messageType;


    /**
     * Implemented by the owner of this container to learn when the message starts, is hidden, or
     * is closed for good; both close methods receive this container and the notification id.
     */
    interface InAppCallback {
        void onStarted();

        void onClosePermanently(View view, Long id);

        void onHide(View view, Long id, boolean forced);
    }

    InAppContainerView(Context context, com.minevel.aiqua.sdk.inapp.model.InAppContent message, InAppCallback callback) {
        super(context);
        this.context = context;
        setId(R.id.inapp_container);
        this.callback = callback;
        this.inAppMessage = message;
    }

    private void showFloating(com.minevel.aiqua.sdk.inapp.model.InAppContent message, boolean recordImpression) throws com.minevel.aiqua.sdk.inapp.InAppException {
        floatingView = new com.minevel.aiqua.sdk.inapp.ui.BadgeLayout(context, message, this, recordImpression);
        addView(floatingView);
    }

    /**
     * Hides this container before telling the callback, passing through whether the hide was
     * forced.
     */
    private void hide(boolean forced) {
        setVisibility(View.GONE);
        callback.onHide(this, inAppMessage.getNotificationId(), forced);

    }


    private void showHtml(boolean recordImpression) throws com.minevel.aiqua.sdk.inapp.InAppException {
        // Html messages use their own listener: dismiss becomes a forced hide, while
        // dismissPermanently only reports to the callback and leaves visibility to it.
        htmlView = new com.minevel.aiqua.sdk.inapp.ui.InAppLayout(getContext(), inAppMessage, new com.minevel.aiqua.sdk.inapp.CustomActionListener() {
            @Override
            public void dismiss() {
                hide(true);
            }

            @Override
            public void dismissPermanently() {
                callback.onClosePermanently(InAppContainerView.this, inAppMessage.getNotificationId());
            }
        }, recordImpression);
        addView(htmlView);
    }

    private void showSized(boolean recordImpression) throws com.minevel.aiqua.sdk.inapp.InAppException {
        sizedView = new com.minevel.aiqua.sdk.inapp.ui.InAppWebLayout(context, inAppMessage, this, recordImpression);
        addView(sizedView);
    }

    /**
     * Checks the payload in order (creative studio block, interaction id, version, then a
     * configured endpoint) and throws on the first gap, so no view is added for a bad payload;
     * this view is not given the impression flag.
     */
    private void showCreativeStudio() throws Exception {
        com.minevel.aiqua.sdk.inapp.model.CreativeStudio creativeStudio = inAppMessage.getCreativeStudio();
        if (creativeStudio == null) {
            throw new Exception("Invalid payload (no cs)");
        }
        if (TextUtils.isEmpty(creativeStudio.getInteractionId())) {
            throw new Exception("Invalid payload (no id)");
        }
        if (TextUtils.isEmpty(creativeStudio.getVersion())) {
            throw new Exception("Invalid payload (no version)");
        }
        String endpoint = new com.minevel.aiqua.sdk.repo.EndpointRepository(context).getCreativeStudioEndpoint();
        if (endpoint == null) {
            throw new Exception("missing_cstudio_endpoint");
        }
        creativeStudioView = new com.minevel.aiqua.sdk.inapp.ui.CreativeStudioView(getContext(), endpoint, inAppMessage, this);
        addView(creativeStudioView);
    }

    @Override
    public void onBadgeClick() {

    }

    @Override
    public void onStart() {
        callback.onStarted();
    }

    @Override
    public void onExit(String gotoUrl) {
        // A null goto URL counts as a forced hide; exiting toward a URL reports forced as false.
        hide(gotoUrl == null);
    }

    /**
     * Releases the web-backed sized and html children and drops their references, so
     * getExpandStatus returns false for those types afterwards.
     */
    public void destroy() {
        MinevelLogger.d("destroy");
        if (sizedView != null) {
            sizedView.destroyWebView();
            sizedView = null;
        }
        if (htmlView != null) {
            htmlView.destroy();
            htmlView = null;
        }
    }

    /**
     * Throws for a type id CampaignType cannot resolve; ControlGroup returns normally without
     * adding any view, and exceptions from the chosen builder reach the caller.
     */
    void show(boolean recordImpression) throws Exception {
        messageType = InAppManager.CampaignType.fromId(inAppMessage.getType());
        if (messageType == null) {
            throw new Exception("Invalid message type: " + inAppMessage.getType());
        }
        if (messageType == InAppManager.CampaignType.ControlGroup) {
            return; // do nothing
        }

        switch (messageType) {
            case Floating:
                showFloating(inAppMessage, recordImpression);
                break;
            case Sized:
                showSized(recordImpression);
                break;
            case Html:
                showHtml(recordImpression);
                break;
            case CreativeStudio:
                showCreativeStudio();
                break;
            default:
                throw new Exception("Invalid message type: " + messageType);
        }
    }

    /**
     * Reports the current child's expanded state for Floating, Sized and Html; any other type, or
     * a child not yet built or already destroyed, gives false.
     */
    boolean getExpandStatus() {
        if (messageType == InAppManager.CampaignType.Floating && floatingView != null) {
            return floatingView.getExpanded();
        }
        if (messageType == InAppManager.CampaignType.Sized && sizedView != null) {
            return sizedView.getExpanded();
        }
        if (messageType == InAppManager.CampaignType.Html && htmlView != null) {
            return htmlView.getExpanded();
        }
        return false;
    }
}
