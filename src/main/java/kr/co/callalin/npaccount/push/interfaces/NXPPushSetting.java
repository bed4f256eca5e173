package kr.co.callalin.npaccount.push.interfaces;

/**
 * The push setting a menu is shown for. The consent itself is kept in
 * NXToyCommonPreferenceController, which the menu's dialogs read and write.
 */
public interface NXPPushSetting {
}
