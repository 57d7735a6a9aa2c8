/*
 * German-locale text for a to-do handler, kept as key/value pairs that Java's ResourceBundle
 * lookup serves when a German locale is requested under this base name. Each error code has two
 * entries: a key ending in ".title" for the dialog heading and the bare key for the body text.
 * Keys missing here fall back to the parent bundle named without the locale suffix.
 */
package com.amazon.audible.sdk.todo.resources;

import java.util.ListResourceBundle;

/**
 * Stops IDE warnings that the string literals below are not externalized, since this class is
 * itself the externalized text.
 */
@SuppressWarnings("nls")
public class ToDoHandlerResources_de extends ListResourceBundle
{
    final static Object contents[][] =
    {
        { "todo.default.title", "Unknown_Title" },
        { "default.error.message.title", "Netzwerkfehler" },
        { "DB_CONNECT_ERROR.title", "Netzwerkfehler" },
        { "NO_GROUP_ID.title", "Netzwerkfehler" },
        { "NO_GROUPID_ERROR.title", "Netzwerkfehler" },
        { "PURCHASE_AUTHORIZATION.title", "Netzwerkfehler" },
        { "SIGNATURE_GENERATION_FAILURE.title", "Netzwerkfehler" },
        { "INVALID_PLAYER_ID.title", "Netzwerkfehler" },
        { "SIGNATURE_GENERATION_FAILURE1.title", "Netzwerkfehler" },
        { "SIGNATURE_GENERATION_FAILURE2.title", "Netzwerkfehler" },
        { "NO_ACCOUNT_ERROR.title", "Anmeldung fehlgeschlagen" },
        { "BAD_LOGIN_ERROR.title", "Anmeldung fehlgeschlagen" },
        { "ACTIVATION_LIMIT_MSG.title", "Berechtigungsfehler" },
        { "DELETE_SUCCESS", "Inhalt gel\u00f6scht" },
        { "DOWNLOAD_SUCCESS", "Inhalt wurde heruntergeladen" },
        { "DOWNLOAD_STARTED", "Inhalt wird heruntergeladen" },
        { "DB_CONNECT_ERROR", "Es liegt ein technisches Problem vor. Bitte versuchen Sie es sp\u00e4ter erneut." },
        { "NO_ACCOUNT_ERROR", "Benutzername oder Passwort stimmen mit keinem derzeit erfassten Audible-Konto \u00fcberein. Bitte \u00fcberpr\u00fcfen Sie, ob die Informationen korrekt eingegeben wurden. Wenn Sie Hilfe ben\u00f6tigen, k\u00f6nnen Sie sich an den Audible-Kundenservice unter {0} wenden." },
        { "BAD_LOGIN_ERROR", "Benutzername oder Passwort stimmen mit keinem derzeit erfassten Audible-Konto \u00fcberein. Bitte \u00fcberpr\u00fcfen Sie, ob die Informationen korrekt eingegeben wurden. Wenn Sie Hilfe ben\u00f6tigen, k\u00f6nnen Sie sich an den Audible-Kundenservice unter {0} wenden." },
        { "NO_GROUP_ID", "Es liegt ein technisches Problem vor. Bitte versuchen Sie es sp\u00e4ter erneut." },
        { "NO_GROUPID_ERROR", "Es liegt ein technisches Problem vor. Bitte versuchen Sie es sp\u00e4ter erneut." },
        { "PURCHASE_AUTHORIZATION", "Es liegt ein technisches Problem vor. Bitte versuchen Sie es sp\u00e4ter erneut." },
        { "SIGNATURE_GENERATION_FAILURE", "Es liegt ein technisches Problem vor. Bitte versuchen Sie es sp\u00e4ter erneut." },
        { "INVALID_PLAYER_ID", "Es liegt ein technisches Problem vor. Bitte versuchen Sie es sp\u00e4ter erneut. Wenn Sie Hilfe ben\u00f6tigen, k\u00f6nnen Sie sich an den Audible-Kundenservice unter {0} wenden." },
        { "SIGNATURE_GENERATION_FAILURE1", "Es liegt ein technisches Problem vor. Bitte versuchen Sie es sp\u00e4ter erneut." },
        { "SIGNATURE_GENERATION_FAILURE2", "Es liegt ein technisches Problem vor. Bitte versuchen Sie es sp\u00e4ter erneut." },
        { "ACTIVATION_LIMIT_MSG", "Sie haben die maximale Anzahl von Ger\u00e4ten erreicht, die Sie auf Ihrem Konto anmelden k\u00f6nnen. Bitte melden Sie die Ger\u00e4te ab, die Sie nicht l\u00e4nger benutzen. Wenn Sie Fragen haben, wenden Sie sich bitte an den Kindle-Kundenservice unter www.vendor.example/devicesupport." },
        { "default.error.message", "Es liegt ein technisches Problem vor. Bitte versuchen Sie es sp\u00e4ter erneut." },
        { "todo.dialog.close.button.name", "Schlie\u00dfen" }, };

    /**
     * ListResourceBundle calls this lazily, once per bundle instance, and copies the rows into its
     * own lookup map; a repeated key keeps the later row's value.
     */
    public Object[][] getContents()
    {
        return ToDoHandlerResources_de.contents;
    }
}
