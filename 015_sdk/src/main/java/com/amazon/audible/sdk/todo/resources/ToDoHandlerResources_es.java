/*
 * Spanish-locale ListResourceBundle that maps error codes and status names to user-facing text.
 * Most error codes have two entries: a bare key for the message body and the same key plus .title
 * for its dialog heading. The bundle also has a default title, a default message, three content
 * status messages and a close-button label. Lookups read the array returned by getContents, and
 * ResourceBundle falls back to a parent bundle for any key that is absent here.
 */
package com.amazon.audible.sdk.todo.resources;

import java.util.ListResourceBundle;

/**
 * The _es suffix lets ResourceBundle.getBundle choose this class for Spanish locales when the base
 * name matches.
 */
public class ToDoHandlerResources_es extends ListResourceBundle {

    /**
     * Each row is a key followed by its value. A null key or value makes the first lookup throw
     * NullPointerException, and a repeated key keeps its later value. Some messages contain {0},
     * which a caller has to fill in before display.
     */
    final static Object[][] CONTENTS = {
        { "todo.default.title","Unknown_Title" },
        { "default.error.message.title", "Error de red" },
        { "DB_CONNECT_ERROR.title", "Error de red" },
        { "NO_GROUP_ID.title", "Error de red" },
        { "NO_GROUPID_ERROR.title", "Error de red" },
        { "PURCHASE_AUTHORIZATION.title", "Error de red" },
        { "SIGNATURE_GENERATION_FAILURE.title", "Error de red" },
        { "INVALID_PLAYER_ID.title", "Error de red" },
        { "SIGNATURE_GENERATION_FAILURE1.title", "Error de red" },
        { "SIGNATURE_GENERATION_FAILURE2.title", "Error de red" },
        { "NO_ACCOUNT_ERROR.title", "Identificación fallida" },
        { "BAD_LOGIN_ERROR.title", "Identificación fallida" },
        { "ACTIVATION_LIMIT_MSG.title", "Fallo en la autorización" },
        { "DELETE_SUCCESS", "Contenido eliminado" },
        { "DOWNLOAD_SUCCESS", "Contenido descargado" },
        { "DOWNLOAD_STARTED", "Descargando contenido" },
        { "DB_CONNECT_ERROR", "Han surgido problemas técnicos. Vuelve a intentarlo más tarde." },
        { "NO_ACCOUNT_ERROR", "El nombre de usuario y la contraseña introducidos no coinciden con los datos de ninguna de las cuentas Audible registradas. Verifica que has introducido la información correcta. Si necesitas ayuda, contacta con el servicio de Atención al cliente de Audible en {0}." },
        { "BAD_LOGIN_ERROR", "El nombre de usuario y la contraseña introducidos no coinciden con los datos de ninguna de las cuentas Audible registradas. Verifica que has introducido la información correcta. Si necesitas ayuda, contacta con el servicio de Atención al cliente de Audible en {0}." },
        { "NO_GROUP_ID", "Han surgido problemas técnicos. Vuelve a intentarlo más tarde." },
        { "NO_GROUPID_ERROR", "Han surgido problemas técnicos. Vuelve a intentarlo más tarde." },
        { "PURCHASE_AUTHORIZATION", "Han surgido problemas técnicos. Vuelve a intentarlo más tarde." },
        { "SIGNATURE_GENERATION_FAILURE", "Han surgido problemas técnicos. Vuelve a intentarlo más tarde." },
        { "INVALID_PLAYER_ID", "Han surgido problemas técnicos. Vuelve a intentarlo más tarde. Si necesitas ayuda, ponte en contacto con el servicio de Atención al cliente de Audible en {0}." },
        { "SIGNATURE_GENERATION_FAILURE1", "Han surgido problemas técnicos. Vuelve a intentarlo más tarde." },
        { "SIGNATURE_GENERATION_FAILURE2", "Han surgido problemas técnicos. Vuelve a intentarlo más tarde." },
        { "ACTIVATION_LIMIT_MSG", "Has alcanzado el número de dispositivos máximo que puedes asociar a tu cuenta. Da de baja aquellos dispositivos que ya no utilices. Si necesitas ayuda, ponte en contacto con el servicio de Atención al cliente de Kindle en www.amazon.com/devicesupport." },
        { "default.error.message", "Han surgido problemas técnicos. Vuelve a intentarlo más tarde." },
        { "todo.dialog.close.button.name", "Cerrar" }
    };

    /**
     * Returns the shared array itself. ListResourceBundle reads it once to build its lookup table,
     * so later changes to the array are not seen by a bundle that has already loaded.
     */
    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }

}
