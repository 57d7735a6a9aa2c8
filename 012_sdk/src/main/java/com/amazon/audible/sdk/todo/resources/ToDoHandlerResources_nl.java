/*
 * Supplies the Dutch strings for the to-do handler's messages, picked when a resource bundle
 * lookup resolves to the Dutch locale. ResourceBundle reads the key-value table returned by
 * getContents, and a key not listed here is searched for in a parent bundle of the same family, if
 * one exists. Most error codes appear twice, once with a ".title" suffix for a dialog title and
 * once bare for the dialog body, so a caller derives both strings from the same code. Several
 * bodies carry a {0} placeholder that must be filled, for example with MessageFormat, before
 * display.
 */
package com.amazon.audible.sdk.todo.resources;

import java.util.ListResourceBundle;

/**
 * Dutch resource bundle for the ToDo handler messages.
 */
@SuppressWarnings("nls")
public class ToDoHandlerResources_nl extends ListResourceBundle {

    /**
     * Each row is a key followed by its value; ListResourceBundle rejects a null key or value with
     * a NullPointerException, and a repeated key would silently replace the earlier row when the
     * table is loaded into its map. DELETE_SUCCESS, DOWNLOAD_SUCCESS and DOWNLOAD_STARTED sit
     * among the titles but use bare keys, so they are fetched without the suffix. Many codes share
     * identical text, so changing one message does not change the others.
     */
    static final Object[][] CONTENTS = {
            { "todo.default.title",                   "Unknown_Title"  },
            { "default.error.message.title",          "Netwerkfout"          },

            // Title texts for message dialogs
            { "DB_CONNECT_ERROR.title",               "Netwerkfout" },
            { "NO_GROUP_ID.title",                    "Netwerkfout" },
            { "NO_GROUPID_ERROR.title",               "Netwerkfout" },
            { "PURCHASE_AUTHORIZATION.title",         "Netwerkfout" },
            { "SIGNATURE_GENERATION_FAILURE.title",   "Netwerkfout" },
            { "INVALID_PLAYER_ID.title",              "Netwerkfout" },
            { "SIGNATURE_GENERATION_FAILURE1.title",  "Netwerkfout" },
            { "SIGNATURE_GENERATION_FAILURE2.title",  "Netwerkfout" },
            { "NO_ACCOUNT_ERROR.title",               "Aanmelden mislukt" },
            { "BAD_LOGIN_ERROR.title",                "Aanmelden mislukt" },
            { "ACTIVATION_LIMIT_MSG.title",           "Autorisatie mislukt" },
            { "DELETE_SUCCESS",                       "Item verwijderd" },
            { "DOWNLOAD_SUCCESS",                     "Item gedownload" },
            { "DOWNLOAD_STARTED",                     "Item wordt gedownload" },


            // Error message text
            { "DB_CONNECT_ERROR",                     "We hebben momenteel technische problemen. Probeer het later nogmaals." },
            { "NO_ACCOUNT_ERROR",                     "De ingevoerde gebruikersnaam en wachtwoord komen niet overeen met enig Audible-account. Controleer of je de gegevens juist hebt ingevoerd. Neem voor ondersteuning contact op met de klantenservice van Audible via {0}." },
            { "BAD_LOGIN_ERROR",                      "De ingevoerde gebruikersnaam en wachtwoord komen niet overeen met enig Audible-account. Controleer of je de gegevens juist hebt ingevoerd. Neem voor ondersteuning contact op met de klantenservice van Audible via {0}." },
            { "NO_GROUP_ID",                          "We hebben momenteel technische problemen. Probeer het later nogmaals." },
            { "NO_GROUPID_ERROR",                     "We hebben momenteel technische problemen. Probeer het later nogmaals." },
            { "PURCHASE_AUTHORIZATION",               "We hebben momenteel technische problemen. Probeer het later nogmaals." },
            { "SIGNATURE_GENERATION_FAILURE",         "We hebben momenteel technische problemen. Probeer het later nogmaals." },
            { "INVALID_PLAYER_ID",                    "We hebben momenteel technische problemen. Probeer het later nogmaals. Neem voor ondersteuning contact op met de klantenservice van Audible via {0}." },
            { "SIGNATURE_GENERATION_FAILURE1",        "We hebben momenteel technische problemen. Probeer het later nogmaals." },
            { "SIGNATURE_GENERATION_FAILURE2",        "We hebben momenteel technische problemen. Probeer het later nogmaals." },
            { "ACTIVATION_LIMIT_MSG",                 "Je hebt het maximale aantal apparaten bereikt dat met je account kan worden gebruikt. Deregistreer apparaten die niet langer worden gebruikt. Neem voor ondersteuning contact op met de klantenservice van Kindle op www.devicehelp.example/devicesupport." },
            { "default.error.message",                "We hebben momenteel technische problemen. Probeer het later nogmaals." },

            { "todo.dialog.close.button.name",        "Sluiten" },
    };

    /**
     * ListResourceBundle calls this when it first needs its lookup table, not on each getString
     * call.
     */
    @Override
    public Object[][] getContents() {
        // The same static array backs every instance of this bundle.
        return CONTENTS;
    }
}
