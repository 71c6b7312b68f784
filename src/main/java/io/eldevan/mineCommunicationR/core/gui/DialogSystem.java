/*
 * Single access point for dialog building: it holds one DialogContext, either created here or
 * passed in, and one instance of each dialog template, all bound to the same plugin and context.
 * Templates are built once in the constructor and returned unchanged afterwards, while builder()
 * makes a fresh DialogBuilder on each call.
 */
package io.eldevan.mineCommunicationR.core.gui;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.ConfirmationTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DeviceMainMenuTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.EntityMainMenuTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.InputTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.MessageListTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.NoticeTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.PlayerSelectionTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.SelectionTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.StatusDisplayTemplate;

public class DialogSystem {
    private final MineCommunicationR plugin;
    /**
     * Passed to every template, so anything one template records in it is visible to the others
     * and to callers of context().
     */
    private final DialogContext context;
    private final NoticeTemplate noticeTemplate;
    private final ConfirmationTemplate confirmationTemplate;
    private final SelectionTemplate selectionTemplate;
    private final InputTemplate inputTemplate;
    private final StatusDisplayTemplate statusDisplayTemplate;
    private final MessageListTemplate messageListTemplate;
    private final PlayerSelectionTemplate playerSelectionTemplate;
    private final DeviceMainMenuTemplate deviceMainMenuTemplate;
    private final EntityMainMenuTemplate entityMainMenuTemplate;
    
    /**
     * Convenience constructor that builds a new DialogContext from the plugin; the two-argument
     * form lets callers share an existing context.
     */
    public DialogSystem(MineCommunicationR plugin) {
        this(plugin, new DialogContext(plugin));
    }
    
    public DialogSystem(MineCommunicationR plugin, DialogContext context) {
        this.plugin = plugin;
        this.context = context;
        
        // Each template gets the same plugin and context, and they are created eagerly, so their
        // constructors run once per DialogSystem.
        this.noticeTemplate = new NoticeTemplate(plugin, context);
        this.confirmationTemplate = new ConfirmationTemplate(plugin, context);
        this.selectionTemplate = new SelectionTemplate(plugin, context);
        this.inputTemplate = new InputTemplate(plugin, context);
        this.statusDisplayTemplate = new StatusDisplayTemplate(plugin, context);
        this.messageListTemplate = new MessageListTemplate(plugin, context);
        this.playerSelectionTemplate = new PlayerSelectionTemplate(plugin, context);
        this.deviceMainMenuTemplate = new DeviceMainMenuTemplate(plugin, context);
        this.entityMainMenuTemplate = new EntityMainMenuTemplate(plugin, context);
    }
    
    /**
     * Unlike the template getters, this returns a new builder on every call, so builder state is
     * never shared between callers.
     */
    public DialogBuilder builder() {
        return new DialogBuilder(plugin);
    }
    
    public DialogContext context() {
        return context;
    }
    
    /**
     * This getter and the ones below return the instance built in the constructor, the same object
     * on every call.
     */
    public NoticeTemplate notice() {
        return noticeTemplate;
    }
    
    public ConfirmationTemplate confirmation() {
        return confirmationTemplate;
    }
    
    public SelectionTemplate selection() {
        return selectionTemplate;
    }
    
    public InputTemplate input() {
        return inputTemplate;
    }
    
    public StatusDisplayTemplate statusDisplay() {
        return statusDisplayTemplate;
    }
    
    public MessageListTemplate messageList() {
        return messageListTemplate;
    }
    
    public PlayerSelectionTemplate playerSelection() {
        return playerSelectionTemplate;
    }
    
    public DeviceMainMenuTemplate deviceMenu() {
        return deviceMainMenuTemplate;
    }
    
    public EntityMainMenuTemplate entityMenu() {
        return entityMainMenuTemplate;
    }
}
