/*
 * Supplies British English strings for to-do handling as a ListResourceBundle: notification texts,
 * error titles and messages keyed by error code, a fallback title and a dialog button label.
 * ResourceBundle lookups for an en_GB locale read these pairs through getContents.
 */
package com.amazon.audible.sdk.todo.resources;

import java.util.ListResourceBundle;

/**
 * The _en_GB suffix is what ResourceBundle matches against the requested locale, so renaming the
 * class changes which locale it serves.
 */
public class ToDoHandlerResources_en_GB extends ListResourceBundle
{
    /**
     * Each row is a key then its value; a key ending in ".title" holds the heading for the message
     * stored under the same key without the suffix, e.g. "BAD_LOGIN_ERROR.title" gives "Login
     * Failed" for the "BAD_LOGIN_ERROR" text. Some messages contain a {0} placeholder, which is
     * returned unfilled for the caller to substitute.
     */
    static final Object[][] CONTENTS = new Object[][]
    {
        { "todo.default.title", "Unknown_Title" },
        { "default.error.message.title", "Network Error" },
        { "DB_CONNECT_ERROR.title", "Network Error" },
        { "NO_GROUP_ID.title", "Network Error" },
        { "NO_GROUPID_ERROR.title", "Network Error" },
        { "PURCHASE_AUTHORIZATION.title", "Network Error" },
        { "SIGNATURE_GENERATION_FAILURE.title", "Network Error" },
        { "INVALID_PLAYER_ID.title", "Network Error" },
        { "SIGNATURE_GENERATION_FAILURE1.title", "Network Error" },
        { "SIGNATURE_GENERATION_FAILURE2.title", "Network Error" },
        { "NO_ACCOUNT_ERROR.title", "Login Failed" },
        { "BAD_LOGIN_ERROR.title", "Login Failed" },
        { "ACTIVATION_LIMIT_MSG.title", "Authorisation Failure" },
        { "DELETE_SUCCESS", "Item Removed" },
        { "DOWNLOAD_SUCCESS", "Item Downloaded" },
        { "DOWNLOAD_STARTED", "Downloading Item" },
        { "DB_CONNECT_ERROR", "We are experiencing technical difficulties. Please try again later." },
        { "NO_ACCOUNT_ERROR", "The username and password you entered do not match any Audible accounts on record. Please verify that you have entered the information correctly. For help, please contact Audible Customer Service at {0}." },
        { "BAD_LOGIN_ERROR", "The username and password you entered do not match any Audible accounts on record. Please verify that you have entered the information correctly. For help, please contact Audible Customer Service at {0}." },
        { "NO_GROUP_ID", "We are experiencing technical difficulties. Please try again later." },
        { "NO_GROUPID_ERROR", "We are experiencing technical difficulties. Please try again later." },
        { "PURCHASE_AUTHORIZATION", "We are experiencing technical difficulties. Please try again later." },
        { "SIGNATURE_GENERATION_FAILURE", "We are experiencing technical difficulties. Please try again later." },
        { "INVALID_PLAYER_ID", "We are experiencing technical difficulties. Please try again later. For help, contact Audible Customer Service at {0}." },
        { "SIGNATURE_GENERATION_FAILURE1", "We are experiencing technical difficulties. Please try again later." },
        { "SIGNATURE_GENERATION_FAILURE2", "We are experiencing technical difficulties. Please try again later." },
        { "ACTIVATION_LIMIT_MSG", "You have reached the maximum number of devices that can be used with your account. Please deregister devices no longer in use. For help, contact Kindle Customer Service at www.support.example/devicesupport." },
        { "default.error.message", "We are experiencing technical difficulties. Please try again later." },
        { "todo.dialog.close.button.name", "Close" },
    };

    /**
     * ResourceBundle calls this when it first builds its lookup table, so every key must be a
     * non-null String and every value non-null.
     */
    @Override
    public Object[][] getContents()
    {
        // The same static array is returned on every call, not a copy.
        return CONTENTS;
    }
}
