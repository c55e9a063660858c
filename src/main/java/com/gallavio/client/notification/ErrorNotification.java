package com.gallavio.client.notification;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

/**
 * A failed operation, sent on the bus: the action that failed and what went wrong. The screen
 * shows it as an error crouton.
 */
public class ErrorNotification extends BusMessage {

    /**
     * TEMPORARY croutons go away by themselves, PERMANENT ones stay until dismissed.
     */
    public enum PersistenceType {
        TEMPORARY,
        PERMANENT
    }

    private String actionName;
    private String detailedMessage;
    private PersistenceType persistence = PersistenceType.TEMPORARY;

    public ErrorNotification() {
    }

    public static ErrorNotification newInstance(String actionName, String detailedMessage,
            PersistenceType persistence) {
        ErrorNotification notification = new ErrorNotification();
        notification.setActionName(actionName);
        notification.setDetailedMessage(detailedMessage);
        notification.setPersistence(persistence);
        return notification;
    }

    public void send() {
        BusService.sendMessage(this);
    }

    /**
     * The detailed message is the crouton text; the action name stands in when there is none.
     */
    public CroutonContent toCroutonContent(Localization localization) {
        String text = StringUtil.isNotNullNorEmpty(detailedMessage) ? detailedMessage : actionName;
        CroutonContent content = new CroutonContent(text, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        content.setPermanent(persistence == PersistenceType.PERMANENT);
        return content;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }

    public PersistenceType getPersistence() {
        return persistence;
    }

    public void setPersistence(PersistenceType persistence) {
        this.persistence = persistence;
    }

    @Override
    public String toString() {
        return "ErrorNotification{actionName=" + actionName + ", detailedMessage=" + detailedMessage + "}";
    }
}
