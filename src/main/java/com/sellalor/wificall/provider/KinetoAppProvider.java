/*
 * Content provider that inherits all behaviour from SmartChatProvider and declares an authority
 * constant.
 */
package com.sellalor.wificall.provider;

import com.selnevan.ello.provider.SmartChatProvider;

/**
 * KinetoAppProvider content provider
 */
public class KinetoAppProvider extends SmartChatProvider {

    public static final String MY_AUTHORITY = "smart-chat";

}
