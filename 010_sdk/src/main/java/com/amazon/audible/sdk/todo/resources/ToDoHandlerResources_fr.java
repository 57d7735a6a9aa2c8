/*
 * Supplies French text for to-do error dialogs, loaded by name through ResourceBundle.getBundle
 * for a French locale. Each error code has two entries: the code plus ".title" for the dialog
 * heading, and the bare code for the body text. Most codes share one generic network-error title
 * and one technical-difficulties message. The rest are a default title, three status messages and
 * a close-button label. Keys not listed here fall back to the parent bundle in the lookup chain.
 */
package com.amazon.audible.sdk.todo.resources;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle builds its key-to-value map from getContents on first lookup, so lookups by
 * key find only the pairs in CONTENTS and its parents.
 */
public class ToDoHandlerResources_fr extends ListResourceBundle {
    /**
     * Each row is {String key, value}; a null key or value makes that first lookup throw, and a
     * repeated key would keep only its last value. Apostrophes are written as U+02BC rather than
     * ASCII '. In a MessageFormat pattern an ASCII apostrophe starts a quoted section, so the {0}
     * placeholders in NO_ACCOUNT_ERROR, BAD_LOGIN_ERROR and INVALID_PLAYER_ID would then print
     * literally instead of being substituted. The .title keys and the message keys must match the
     * codes exactly, including the differing NO_GROUP_ID and NO_GROUPID_ERROR spellings, since
     * each spelling is its own key.
     */
    static final Object[][] CONTENTS = new Object[][] {
        //
        // Error Dialog Field Resource Keys
        //
        { "todo.default.title",                        "Unknown_Title"                           },
        { "default.error.message.title",               "Erreur réseau"                           },
        { "DB_CONNECT_ERROR.title",                    "Erreur réseau"                           },
        { "NO_GROUP_ID.title",                         "Erreur réseau"                           },
        { "NO_GROUPID_ERROR.title",                    "Erreur réseau"                           },
        { "PURCHASE_AUTHORIZATION.title",              "Erreur réseau"                           },
        { "SIGNATURE_GENERATION_FAILURE.title",        "Erreur réseau"                           },
        { "INVALID_PLAYER_ID.title",                   "Erreur réseau"                           },
        { "SIGNATURE_GENERATION_FAILURE1.title",       "Erreur réseau"                           },
        { "SIGNATURE_GENERATION_FAILURE2.title",       "Erreur réseau"                           },
        { "NO_ACCOUNT_ERROR.title",                    "Échec de la connexion"                   },
        { "BAD_LOGIN_ERROR.title",                     "Échec de la connexion"                   },
        { "ACTIVATION_LIMIT_MSG.title",                "Échec de l\u02bcautorisation"            },

        //
        // Error Dialog Message Resource Keys
        //
        { "DELETE_SUCCESS",                            "Élément supprimé"                        },
        { "DOWNLOAD_SUCCESS",                          "Élément téléchargé"                      },
        { "DOWNLOAD_STARTED",                          "Téléchargement de l\u02bcélément en cours" },

        { "DB_CONNECT_ERROR",                          "Nous rencontrons actuellement des difficultés techniques. Veuillez réessayer ultérieurement."},
        { "NO_ACCOUNT_ERROR",                          "Le nom d\u02bcutilisateur et le mot de passe que vous avez saisis ne correspondent à aucun compte Audible enregistré. Veuillez vérifier que vous avez saisi ces informations correctement. Pour obtenir de l\u02bcaide, veuillez contacter le service client Audible au {0}."},
        { "BAD_LOGIN_ERROR",                           "Le nom d\u02bcutilisateur et le mot de passe que vous avez saisis ne correspondent à aucun compte Audible enregistré. Veuillez vérifier que vous avez saisi ces informations correctement. Pour obtenir de l\u02bcaide, veuillez contacter le service client Audible au {0}."},

        { "NO_GROUP_ID",                               "Nous rencontrons actuellement des difficultés techniques. Veuillez réessayer ultérieurement."},
        { "NO_GROUPID_ERROR",                          "Nous rencontrons actuellement des difficultés techniques. Veuillez réessayer ultérieurement."},
        { "PURCHASE_AUTHORIZATION",                    "Nous rencontrons actuellement des difficultés techniques. Veuillez réessayer ultérieurement."},
        { "SIGNATURE_GENERATION_FAILURE",              "Nous rencontrons actuellement des difficultés techniques. Veuillez réessayer ultérieurement."},
        { "INVALID_PLAYER_ID",                         "Nous rencontrons actuellement des difficultés techniques. Veuillez réessayer ultérieurement. Pour obtenir de l\u02bcaide, contactez le service client Audible au {0}."},
        { "SIGNATURE_GENERATION_FAILURE1",             "Nous rencontrons actuellement des difficultés techniques. Veuillez réessayer ultérieurement."},
        { "SIGNATURE_GENERATION_FAILURE2",             "Nous rencontrons actuellement des difficultés techniques. Veuillez réessayer ultérieurement."},
        { "ACTIVATION_LIMIT_MSG",                      "Vous avez atteint le nombre maximum d\u02bcappareils pouvant être utilisés sur votre compte. Veuillez désenregistrer les appareils qui ne sont plus utilisés. Si vous avez besoin d\u02bcaide, contactez le service client Kindle à l\u02bcadresse www.devices.example/support."},
        { "default.error.message",                     "Nous rencontrons actuellement des difficultés techniques. Veuillez réessayer ultérieurement."},

        //
        // Misc Resource Strings
        //
        { "todo.dialog.close.button.name",             "Fermer"                       },
    };

    /**
     * Returns the shared static table itself, not a copy; ListResourceBundle reads it once to fill
     * its lookup map.
     */
    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }
}
