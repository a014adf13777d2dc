/*
 * SIP service contract of the engine: register or re-register, deregister and unregister, close
 * the IPsec tunnel, report registration state, expose the SIP stack and publish presence, either
 * by default or with an explicit status.
 */
package com.selnevan.ello.ngn.services;

import android.content.Context;

import com.selnevan.ello.ngn.sip.NgnPresenceStatus;
import com.selnevan.ello.ngn.sip.NgnSipSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public interface INgnSipService extends INgnBaseService {

	public boolean register(boolean isReRegister, Context context, RegistrationRulesUtil.FeatureCapsSupported featCapsSupp);

	public boolean deRegister();

	public boolean unRegister();

	public boolean ipsecCloseTunnel();

	public boolean isRegistered();

	public NgnSipSession.ConnectionState getRegistrationState();

	public NgnSipStack getSipStack();

	public boolean PresencePublish();

	public boolean PresencePublish(NgnPresenceStatus status);
}
