/*
 * Supplies Portuguese text for to-do handling through a ListResourceBundle, which Java's
 * ResourceBundle lookup selects for a pt locale by the _pt suffix. Each listed code has two keys:
 * CODE.title holds a short heading and the bare CODE holds the body, with default.error.message
 * and its .title forming one more such pair. Several bodies contain a {0} placeholder and read
 * correctly only after formatting with an argument.
 */
package com.amazon.audible.sdk.todo.resources;

import java.util.ListResourceBundle;

public class ToDoHandlerResources_pt extends ListResourceBundle {
    /**
     * ListResourceBundle reads these key/value pairs once into a lookup map, and looking up a key
     * that is absent here and in any parent bundle makes getString throw MissingResourceException.
     * Many codes repeat the same heading and body text, so editing one entry leaves the others
     * unchanged. Keys are case-sensitive and matched exactly, so NO_GROUP_ID and NO_GROUPID_ERROR
     * are separate entries.
     */
    static final Object[][] CONTENTS = new Object[][] {
            { "todo.default.title", "Unknown_Title" },
            { "default.error.message.title", "Erro de rede" },
            { "DB_CONNECT_ERROR.title", "Erro de rede" },
            { "NO_GROUP_ID.title", "Erro de rede" },
            { "NO_GROUPID_ERROR.title", "Erro de rede" },
            { "PURCHASE_AUTHORIZATION.title", "Erro de rede" },
            { "SIGNATURE_GENERATION_FAILURE.title", "Erro de rede" },
            { "INVALID_PLAYER_ID.title", "Erro de rede" },
            { "SIGNATURE_GENERATION_FAILURE1.title", "Erro de rede" },
            { "SIGNATURE_GENERATION_FAILURE2.title", "Erro de rede" },
            { "NO_ACCOUNT_ERROR.title", "Falha ao acessar" },
            { "BAD_LOGIN_ERROR.title", "Falha ao acessar" },
            { "ACTIVATION_LIMIT_MSG.title", "Falha de autorização" },

            { "DELETE_SUCCESS", "Item removido" },
            { "DOWNLOAD_SUCCESS", "Item baixado" },
            { "DOWNLOAD_STARTED", "Baixando item" },
            { "DB_CONNECT_ERROR", "Estamos com dificuldades técnicas. Tente novamente mais tarde." },
            { "NO_ACCOUNT_ERROR", "O nome de usuário e senha que você inseriu não correspondem às contas do Audible no registro. Verifique que inseriu as informações corretamente. Para obter ajuda, entre em contato com o Serviço de atendimento ao cliente do Audible em {0}." },
            { "BAD_LOGIN_ERROR", "O nome de usuário e senha que você inseriu não correspondem às contas do Audible no registro. Verifique que inseriu as informações corretamente. Para obter ajuda, entre em contato com o Serviço de atendimento ao cliente do Audible em {0}." },
            { "NO_GROUP_ID", "Estamos com dificuldades técnicas. Tente novamente mais tarde." },
            { "NO_GROUPID_ERROR", "Estamos com dificuldades técnicas. Tente novamente mais tarde." },
            { "PURCHASE_AUTHORIZATION", "Estamos com dificuldades técnicas. Tente novamente mais tarde." },

            { "SIGNATURE_GENERATION_FAILURE", "Estamos com dificuldades técnicas. Tente novamente mais tarde." },
            { "INVALID_PLAYER_ID", "Estamos tendo dificuldades técnicas. Tente novamente mais tarde. Para obter ajuda, entre em contato com o Serviço de atendimento ao cliente do Audible em {0}." },
            { "SIGNATURE_GENERATION_FAILURE1", "Estamos com dificuldades técnicas. Tente novamente mais tarde." },
            { "SIGNATURE_GENERATION_FAILURE2", "Estamos com dificuldades técnicas. Tente novamente mais tarde." },
            { "ACTIVATION_LIMIT_MSG", "Você atingiu o número máximo de dispositivos que podem ser utilizados com essa conta. Cancele o registro dos dispositivos que não são mais utilizados. Para obter ajuda, entre em contato com o Serviço de atendimento ao cliente do Kindle em www.amazon.com/devicesupport." },


            { "default.error.message", "Estamos com dificuldades técnicas. Tente novamente mais tarde." },
            { "todo.dialog.close.button.name", "Fechar"} 
    };

    /**
     * ListResourceBundle calls this lazily on the first key lookup, and a null key or value in the
     * array would make that load throw NullPointerException.
     */
    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself rather than a copy.
        return CONTENTS;
    }
}
