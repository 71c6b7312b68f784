/*
 * Base class for the dialog templates. It holds the plugin and dialog context that each subclass
 * constructor passes in. It gives subclasses a fresh builder per dialog, plus ready-made notice
 * dialogs for errors, successes, warnings and info. The dialog system is injected after
 * construction through a setter rather than through the constructor.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.template;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.DialogSystem;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public abstract class DialogTemplate {

    protected final MineCommunicationR plugin;
    protected final DialogContext dialogContext;
    /**
     * This field is not final and the constructor does not set it, so it stays null until
     * setDialogSystem is called, and dialogs() returns it as is.
     */
    protected DialogSystem dialogSystem;

    protected DialogTemplate(@NotNull MineCommunicationR plugin, @NotNull DialogContext dialogContext) {
        this.plugin = plugin;
        this.dialogContext = dialogContext;
    }

    public void setDialogSystem(@NotNull DialogSystem dialogSystem) {
        this.dialogSystem = dialogSystem;
    }

    protected DialogSystem dialogs() {
        return dialogSystem;
    }

    /**
     * A new builder per call means no content carries over between dialogs shown from the same
     * template.
     */
    protected DialogBuilder builder() {
        return new DialogBuilder(plugin);
    }

    /**
     * Every key goes into the fixed "minecommunication" namespace. Adventure's Key.key rejects a
     * path containing characters not allowed in a key value.
     */
    protected Key actionKey(String path) {
        return Key.key("minecommunication", path);
    }

    /**
     * Each notice helper has a fixed Chinese title and ends in showNotice. The helpers differ only
     * in title style and body colour, and errors use the label colour for the body.
     */
    protected void showError(@NotNull Player player, @NotNull String message) {
        builder().titleError("错误")
                .body(message, DialogColors.LABEL)
                .showNotice(player);
    }

    protected void showSuccess(@NotNull Player player, @NotNull String message) {
        builder().titleSuccess("成功")
                .body(message, DialogColors.VALUE)
                .showNotice(player);
    }

    protected void showWarning(@NotNull Player player, @NotNull String message) {
        builder().titleWarning("警告")
                .body(message, DialogColors.VALUE)
                .showNotice(player);
    }

    protected void showInfo(@NotNull Player player, @NotNull String title, @NotNull Component content) {
        builder().titleInfo(title)
                .body(content)
                .showNotice(player);
    }

    protected void showInfo(@NotNull Player player, @NotNull String message) {
        builder().titleInfo("提示")
                .body(message, DialogColors.VALUE)
                .showNotice(player);
    }
}
