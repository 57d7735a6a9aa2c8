/*
 * Supplies the Italian to-do handler texts as key/value pairs that Java's ResourceBundle lookup
 * selects by the _it class-name suffix for an Italian locale. Error codes act as keys in two
 * forms: the bare code gives the message body and the code plus ".title" gives its heading, with a
 * generic default pair for codes not listed.
 */
package com.amazon.audible.sdk.todo.resources;

import java.util.ListResourceBundle;

/**
 * Italian resource bundle for the to-do handler.
 *
 */

public class ToDoHandlerResources_it extends ListResourceBundle {

	/**
	 * Each row is a {key, text} pair, and neither may be null because ListResourceBundle rejects
	 * nulls when it builds its lookup. Texts containing {0} expect one argument when they are
	 * formatted, so a key that gains or loses a placeholder must keep its callers in step. For
	 * example, INVALID_PLAYER_ID takes an argument while its .title variant does not.
	 */
	static final Object[][] contents = {
		// LOCALIZERS: TO DO ITEM DEFAULT TITLE
		{ "todo.default.title", "Unknown_Title" },

		// LOCALIZERS: DEFAULT ERROR MESSAGE TITLE + ERROR CODE TITLE VARIANTS
		{ "default.error.message.title", "Errore di rete" },
		{ "DB_CONNECT_ERROR.title", "Errore di rete" },
		{ "NO_GROUP_ID.title", "Errore di rete" },
		{ "NO_GROUPID_ERROR.title", "Errore di rete" },
		{ "PURCHASE_AUTHORIZATION.title", "Errore di rete" },
		{ "SIGNATURE_GENERATION_FAILURE.title", "Errore di rete" },
		{ "INVALID_PLAYER_ID.title", "Errore di rete" },
		{ "SIGNATURE_GENERATION_FAILURE1.title", "Errore di rete" },
		{ "SIGNATURE_GENERATION_FAILURE2.title", "Errore di rete" },
		{ "NO_ACCOUNT_ERROR.title", "Accesso non riuscito" },
		{ "BAD_LOGIN_ERROR.title", "Accesso non riuscito" },
		{ "ACTIVATION_LIMIT_MSG.title", "Autorizzazione non riuscita" },
		
		{ "DELETE_SUCCESS", "Elemento rimosso" },
		{ "DOWNLOAD_SUCCESS", "Elemento scaricato" },
		{ "DOWNLOAD_STARTED", "Download dell\u02bcelemento\u2026" },
		
		// LOCALIZERS: SPECIFIC ERROR CODE MESSAGES TO ABOVE TITLES
		{ "DB_CONNECT_ERROR", "Si sono verificati problemi tecnici. Riprova pi\u00f9 tardi." },
		{ "NO_ACCOUNT_ERROR", "Il nome utente e la password inseriti non corrispondono a nessun account Audible esistente. Verifica di aver inserito correttamente le informazioni. Per assistenza, contatta il Servizio Clienti Audible: {0}." },
		{ "BAD_LOGIN_ERROR", "Il nome utente e la password inseriti non corrispondono a nessun account Audible esistente. Verifica di aver inserito correttamente le informazioni. Per assistenza, contatta il Servizio Clienti Audible: {0}." }, 
		{ "NO_GROUP_ID", "Si sono verificati problemi tecnici. Riprova pi\u00f9 tardi." },
		{ "NO_GROUPID_ERROR", "Si sono verificati problemi tecnici. Riprova pi\u00f9 tardi." },
		{ "PURCHASE_AUTHORIZATION", "Si sono verificati problemi tecnici. Riprova pi\u00f9 tardi." },
		{ "SIGNATURE_GENERATION_FAILURE", "Si sono verificati problemi tecnici. Riprova pi\u00f9 tardi." },
		{ "INVALID_PLAYER_ID", "Si sono verificati problemi tecnici. Riprova pi\u00f9 tardi. Per assistenza, contatta il Servizio Clienti Audible: {0}." },
		{ "SIGNATURE_GENERATION_FAILURE1", "Si sono verificati problemi tecnici. Riprova pi\u00f9 tardi." },
		{ "SIGNATURE_GENERATION_FAILURE2", "Si sono verificati problemi tecnici. Riprova pi\u00f9 tardi." },
		{ "ACTIVATION_LIMIT_MSG", "Hai raggiunto il numero massimo di dispositivi utilizzabili contemporaneamente con il tuo account. Annulla la registrazione dei dispositivi non in uso. Per assistenza, contatta il Servizio Clienti Kindle al sito www.support.example/devicesupport." },

		{ "default.error.message", "Si sono verificati problemi tecnici. Riprova pi\u00f9 tardi." },
		{ "todo.dialog.close.button.name", "Chiudi" },
	};

	/**
	 * ListResourceBundle calls this to build its key-to-text map the first time a key is looked
	 * up.
	 */
	@Override
	public Object[][] getContents() {
		// Returns the shared static array itself rather than a copy, so its rows should be treated
		// as read-only.
		return contents;
	}
}
