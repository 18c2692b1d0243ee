/* Engine stand-in (see Engine): the native methods of StartActivity. */
package com.ralverio.knack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;

@DoNotInstrument
@Implements(StartActivity.class)
public class ShadowStartActivity extends ShadowActivity {
	@Implementation protected void JniCreate(String path) { Engine.create(); Engine.call("JniCreate", path); }
	@Implementation protected void JniDestroy() { Engine.call("JniDestroy"); }
	@Implementation protected void JniPause() { Engine.call("JniPause"); }
	@Implementation protected void JniResume() { Engine.call("JniResume"); }
	@Implementation protected void JniRmzSystemReqForceExit() { Engine.call("JniRmzSystemReqForceExit"); Engine.requestExit(); }
	@Implementation protected void JniRmzSystemSetTextString(String text) { Engine.call("JniRmzSystemSetTextString", text); }
	@Implementation protected String JniGetClientId() { Engine.call("JniGetClientId"); return System.getProperty(Engine.CLIENT_ID); }
	@Implementation protected String JniGetClientSecret() { Engine.call("JniGetClientSecret"); return System.getProperty(Engine.CLIENT_SECRET); }
	@Implementation protected String JniGetServerUrl() { Engine.call("JniGetServerUrl"); return System.getProperty(Engine.SERVER_URL); }
	@Implementation protected boolean JniGameMainDecodeFile(String filename, String savename) { Engine.call("JniGameMainDecodeFile", filename, savename); return Engine.decodeFileAnswer; }
	@Implementation protected void JniGameMainSetDialogButton(int button, int kind) { Engine.call("JniGameMainSetDialogButton", button, kind); }
	@Implementation protected void JniGameMainFinishedDialog(int button) { Engine.call("JniGameMainFinishedDialog", button); }
	@Implementation protected boolean JniGameMainIsItemType(int index, int itemType) {
		Engine.call("JniGameMainIsItemType", index, itemType);
		Engine.Item item = Engine.item(index);
		return (item != null) && (item.type == itemType);
	}
	@Implementation protected int JniGameMainGetItemUnsendNum(int index) {
		Engine.call("JniGameMainGetItemUnsendNum", index);
		Engine.Item item = Engine.item(index);
		return (item != null) ? item.unsent : 0;
	}
	@Implementation protected int JniGameMainGetSendItemKindUnsendNum(int itemType) { Engine.call("JniGameMainGetSendItemKindUnsendNum", itemType); return Engine.unsent(itemType); }
	@Implementation protected String JniGameMainGetItemId(int index) {
		Engine.call("JniGameMainGetItemId", index);
		Engine.Item item = Engine.item(index);
		return (item != null) ? item.id : null;
	}
	@Implementation protected boolean JniGameMainUpdateItemList(String itemId, int num) { Engine.call("JniGameMainUpdateItemList", itemId, num); return Engine.updateItemListAnswer; }
	@Implementation protected void JniGameMainUpdateUsedPS4() { Engine.call("JniGameMainUpdateUsedPS4"); }
	@Implementation protected void JniGameMainPostSendItemSucceed(int itemType) { Engine.call("JniGameMainPostSendItemSucceed", itemType); Engine.sent(itemType); }
	@Implementation protected void JniGameMainResultSuccess() { Engine.call("JniGameMainResultSuccess"); }
	@Implementation protected void JniGameMainOnSigninSucceeded(String userId) { Engine.call("JniGameMainOnSigninSucceeded", userId); }
	@Implementation protected void JniGameMainOnSigninFailed() { Engine.call("JniGameMainOnSigninFailed"); }
	@Implementation protected void JniGameMainGetRankingSucceed(int allScore) { Engine.call("JniGameMainGetRankingSucceed", allScore); }
	@Implementation protected void JniGameMainNextGetRanking() { Engine.call("JniGameMainNextGetRanking"); }
	@Implementation protected void JniGameMainOnRequestError() { Engine.call("JniGameMainOnRequestError"); }
	@Implementation protected void JniGameMainOnCancelled() { Engine.call("JniGameMainOnCancelled"); }
}
