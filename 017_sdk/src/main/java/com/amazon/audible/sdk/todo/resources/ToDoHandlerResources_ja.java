/*
 * Japanese ListResourceBundle that maps to-do handler keys to display text. Most error codes come
 * in pairs: the bare code gives the message body, and the same code with a ".title" suffix gives
 * its heading. A caller that shows both looks up both forms. getContents gives ResourceBundle the
 * shared static CONTENTS table.
 */
package com.amazon.audible.sdk.todo.resources;

import java.util.ListResourceBundle;

//================================================================================
public class ToDoHandlerResources_ja extends ListResourceBundle
{
	//--------------------------------------------------------------------------
	@Override
	public Object[][] getContents()
	{
		// Returns the static table itself, so every lookup on this bundle resolves against the
		// same entries.
		return CONTENTS;
	}

	//--------------------------------------------------------------------------------
	static final Object[][] CONTENTS =
	{
		
		//Netowrk Errors
		{ "todo.default.title" ,"Unknown_Title" },
		{ "default.error.message.title" ,"ネットワークエラー" },
		{ "DB_CONNECT_ERROR.title"           ,"ネットワークエラー" },
		{ "NO_GROUP_ID.title"                ,"ネットワークエラー" },
		{ "NO_GROUPID_ERROR.title"           ,"ネットワークエラー" },
		{ "PURCHASE_AUTHORIZATION.title"     ,"ネットワークエラー" },
		{ "SIGNATURE_GENERATION_FAILURE.title","ネットワークエラー" },
		{ "INVALID_PLAYER_ID.title"          ,"ネットワークエラー" },
		{ "SIGNATURE_GENERATION_FAILURE1.title","ネットワークエラー" },
		{ "SIGNATURE_GENERATION_FAILURE2.title","ネットワークエラー" },

		{ "NO_ACCOUNT_ERROR.title"        ,"ログインに失敗しました" },
		{ "BAD_LOGIN_ERROR.title"         ,"ログインに失敗しました" },
		{ "ACTIVATION_LIMIT_MSG.title"    ,"認証できませんでした" },
		
		{ "DELETE_SUCCESS"                ,"アイテムが削除されました" },
		{ "DOWNLOAD_SUCCESS"            ,"アイテムをダウンロードしました" },
		{ "DOWNLOAD_STARTED"            ,"アイテムをダウンロードしています" },

		//Error codes
		{ "DB_CONNECT_ERROR"           ,"技術的な問題が発生しています。後でもう一度お試しください。" },
		{ "NO_ACCOUNT_ERROR"        ,"入力されたユーザー名とパスワードがAudibleアカウントと一致しません。正しく入力されているか確認してください。サポートが必要な場合、Audibleカスタマーサービス（{0}）へお問い合わせください。" },
		{ "BAD_LOGIN_ERROR"         ,"入力されたユーザー名とパスワードがAudibleアカウントと一致しません。正しく入力されているか確認してください。サポートが必要な場合、Audibleカスタマーサービス（{0}）へお問い合わせください。" },
		{ "NO_GROUP_ID"                ,"技術的な問題が発生しています。後でもう一度お試しください。" },
		{ "NO_GROUPID_ERROR"           ,"技術的な問題が発生しています。後でもう一度お試しください。" },
		{ "PURCHASE_AUTHORIZATION"     ,"技術的な問題が発生しています。後でもう一度お試しください。" },
		{ "SIGNATURE_GENERATION_FAILURE","技術的な問題が発生しています。後でもう一度お試しください。" },
		{ "INVALID_PLAYER_ID"          ,"技術的な問題が発生しています。後でもう一度お試しください。サポートが必要な場合はAudibleカスタマーサービス {0}までお問い合わせください。" },
		
		{ "SIGNATURE_GENERATION_FAILURE1"  ,"技術的な問題が発生しています。後でもう一度お試しください。" },
		{ "SIGNATURE_GENERATION_FAILURE2"  ,"技術的な問題が発生しています。後でもう一度お試しください。" },

		{ "ACTIVATION_LIMIT_MSG"    ,"お客様のアカウントでご利用いただける端末数の上限に達しました。使用していない端末の登録を解除してください。サポートが必要な場合はカスタマーサービスwww.amazon.com/devicesupportまでお問い合わせください。" },
		{ "default.error.message" ,"技術的な問題が発生しています。後でもう一度お試しください。" },
		
		{ "todo.dialog.close.button.name" ,"閉じる" },

	};

	         

} //--- end class ---//
