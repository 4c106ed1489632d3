/*
 * Robolectric tests that feed codes to the app through the microphone, a Bluetooth LE scan
 * callback and the push message service, then check the main screen's payoff rows, the scan
 * history and the notifications. A class rule starts a content server shared by every test, so the
 * lookups these codes trigger get answers, and each test ends by closing the main screen. Audio
 * comes from a replaced shadow recorder source. Beacons are raw advertisement bytes parsed into a
 * ScanResult and handed straight to the scanner's registered callback. Push messages go to a
 * listener service built directly, and registration runs its service by hand.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.gms.iid.InstanceID;
import com.velmera.utils.GCMListenerSvc;
import com.velmera.utils.RegIntentSvc;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** Codes that reach the app other than by the camera: audio, beacons and push messages. */
@RunWith(RobolectricTestRunner.class)
public class SignalsTest
{
	/**
	 * Runs once around the whole class; ContentServerTest builds the rule, so every lookup below
	 * has a server to answer it.
	 */
	@ClassRule
	public static final ExternalResource SERVER = ContentServerTest.ServerRule();

	/**
	 * Runs after each test, so a main screen one test started is closed before the next test
	 * starts its own.
	 */
	@After
	public void CloseMain()
	{
		Device.CloseMain();
	}

	/** 16-bit LE mono PCM carrying the SITMark stand-in's mark of a 24-bit message (see its C file). */
	private static byte[] MarkedPCM(int iMessage, int iSamples)
	{
		// The mark is 56 bits, each part sent most significant bit first: a 16-bit header, the 24
		// message bits, then a 16-bit check.
		int[] aiBits = new int[56];
		// The check register starts at all ones and takes only the message bits, one at a time,
		// with polynomial 0x1021; the header is not fed into it.
		int iCRC = 0xFFFF;
		for (int iIdx = 0; iIdx < 16; iIdx++)
			aiBits[iIdx] = (0xE25B >> (15 - iIdx)) & 1;
		for (int iIdx = 0; iIdx < 24; iIdx++)
		{
			// Bit 23 goes first, so for 0x01AB3F the first eight message bits are 0000 0001.
			int iBit = (iMessage >> (23 - iIdx)) & 1;
			aiBits[16 + iIdx] = iBit;
			// Feedback is the register's top bit XOR the incoming bit; the shift is masked back to
			// 16 bits before the polynomial is applied, so the register never grows past 16 bits.
			boolean fTop = (((iCRC >> 15) & 1) ^ iBit) != 0;
			iCRC = (iCRC << 1) & 0xFFFF;
			if (fTop)
				iCRC ^= 0x1021;
		}
		for (int iIdx = 0; iIdx < 16; iIdx++)
			aiBits[40 + iIdx] = (iCRC >> (15 - iIdx)) & 1;
		// Each sample is two bytes, little-endian, and only the low byte is set: it is 0x40 or
		// 0x41, so the sample's lowest bit carries one mark bit and the high byte stays zero.
		byte[] abPCM = new byte[iSamples * 2];
		for (int iIdx = 0; iIdx < iSamples; iIdx++)
			abPCM[2 * iIdx] = (byte)(0x40 | aiBits[iIdx % 56]);
		return abPCM;
	}

	/** The payoff row's item of the code. */
	private static HistoryItem RowItem(MainActivity objMain, String strCode)
	{
		// Each row view's tag is its HistoryItem; the first with a matching code is returned, or
		// null while no such row exists yet, which lets RunUntil poll for it.
		LinearLayout llPayload = (LinearLayout)objMain.findViewById(R.id.llPayload);
		for (int iIdx = 0; iIdx < llPayload.getChildCount(); iIdx++)
			if (strCode.equals(((HistoryItem)llPayload.getChildAt(iIdx).getTag())._strCode))
				return (HistoryItem)llPayload.getChildAt(iIdx).getTag();
		return null;
	}

	@Test
	public void audioMarkReadTwiceIsLookedUpAsSourceEight()
	{
		// 44100 samples are served in a loop below, so the decoder sees the mark repeated for as
		// long as it keeps reading.
		byte[] abPCM = MarkedPCM(0x01AB3F, 44100);
		// The read position lives in a one-element array so the anonymous source can advance it
		// between calls.
		int[] aiPos = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override public int readInByteArray(byte[] abData, int iOffset, int iSize, boolean fBlocking)
			{
				// Copies iSize bytes from the ring and wraps at its end, so each read, of any
				// size, continues where the last one stopped.
				for (int iIdx = 0; iIdx < iSize; iIdx++, aiPos[0] = (aiPos[0] + 1) % abPCM.length)
					abData[iOffset + iIdx] = abPCM[aiPos[0]];
				return iSize;
			}
		});
		MainActivity objMain = Device.StartMain(null);
		// The 24-bit message shows up as six upper-case hex digits, 0x01AB3F giving the code
		// "01AB3F".
		assertTrue(Device.RunUntil(() -> RowItem(objMain, "01AB3F") != null, 15000));
		assertEquals(8, RowItem(objMain, "01AB3F")._iSource);
		assertTrue(Device.HistoryCodes().contains("01AB3F"));

		// Left while its thread waits on the microphone, the screen ends the thread before the
		// recorder is released.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override public int readInByteArray(byte[] abData, int iOffset, int iSize, boolean fBlocking)
			{
				// Each read takes 50 ms, so the decoder thread is most likely inside a read when
				// the screen is paused.
				try { Thread.sleep(50); } catch (InterruptedException e) { }
				return iSize;
			}
		});
		// Gives the decoder thread time to start reading from the new, slow source before the
		// pause.
		Device.RunFor(200);
		Device._ctlMain.pause();
		// Every live thread is checked by name, so a decoder thread still blocked in a read fails
		// the test.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thd -> "AudioDecoder".equals(thd.getName())));
	}

	/** Audio data of other sizes: a short buffer for the level display, a ring buffer read whole or byte by byte. */
	@Test
	public void audioDataOfOtherSizes()
	{
		// A frame is drawn before any sample data is set, through a proxy GL10 whose handler
		// returns null for every call.
		AudioFeedbackRenderer objRenderer = new AudioFeedbackRenderer();
		objRenderer.onDrawFrame((GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(objProxy, mth, aobjArgs) -> null));
		objRenderer.SetSampleData(new byte[200]);					// 100 samples, not a whole number of steps

		// A ring of 8 bytes: writing 4 fits whole, a read into a 16-byte array returns only those
		// 4, and the last byte lands at index 3.
		AudioStream objStream = new AudioStream(8);
		assertEquals(4, objStream.write(new byte[] { 1, 2, 3, 4 }, 0, 4));
		byte[] abRead = new byte[16];
		assertEquals(4, objStream.read(abRead));
		assertEquals(4, abRead[3]);
		// The stream is now empty, so a single-byte read gives -1.
		assertEquals(-1, objStream.read());
	}

	/** An iBeacon advertisement (flags, then Apple's manufacturer data) of the major and minor. */
	private static ScanResult Beacon(int iMajor, int iMinor)
	{
		// 30 bytes: the 3-byte flags structure, then a 26-byte (0x1A) manufacturer structure of
		// type 0xFF, company id 0x004C in little-endian order, subtype 0x02 and length 0x15 (21):
		// a 16-byte UUID, major, minor and one trailing byte.
		ByteBuffer bbAdv = ByteBuffer.allocate(30);
		bbAdv.put(new byte[] { 2, 1, 6, 0x1A, (byte)0xFF, 0x4C, 0x00, 0x02, 0x15 });
		bbAdv.put(new byte[] { 0x19, (byte)0xD5, (byte)0xF7, 0x6A, (byte)0xFD, 0x04, 0x5A, (byte)0xA3,
				(byte)0xB1, 0x6E, (byte)0xE9, 0x32, 0x77, 0x16, 0x3A, (byte)0xF6 });
		// putShort writes big-endian, so major 0x0001 and minor 0x002A become 00 01 00 2A, which
		// the app shows as the code "0001002A".
		bbAdv.putShort((short)iMajor).putShort((short)iMinor).put((byte)0xC5);
		// ScanRecord.parseFromBytes is hidden from apps, so it is reached by reflection.
		ScanRecord objRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
				ReflectionHelpers.ClassParameter.from(byte[].class, bbAdv.array()));
		BluetoothManager objBT = (BluetoothManager)RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
		// A fixed device address, an RSSI of -60 and a timestamp of 0.
		return new ScanResult(objBT.getAdapter().getRemoteDevice("00:11:22:33:44:55"), objRecord, -60, 0L);
	}

	@Test
	public void beaconIsLookedUpOnTheMainScreenAndNotifiedWhenItIsNotShown()
	{
		MainActivity objMain = Device.StartMain(null);
		BluetoothLeScanner objScanner = ((BluetoothManager)objMain.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
		// The main screen registers its scan callback some time after it starts, so the test waits
		// for it to appear on the shadow scanner.
		assertTrue(Device.RunUntil(() -> !shadowOf(objScanner).getScanCallbacks().isEmpty(), 15000));
		// Results are fed to the first registered callback directly; no radio is involved.
		ScanCallback objCallback = shadowOf(objScanner).getScanCallbacks().iterator().next();
		// A beacon seen before the app's beacon data has loaded is only checked again at the next resume.
		assertTrue(Device.RunUntil(() -> MainApplication._hmBeaconInfo != null, 15000));

		// Minor 0x2A arrives while the screen is resumed, so it is looked up and shown as a row
		// named by the server's data.
		objCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Beacon(0x0001, 0x002A));
		assertTrue(Device.RunUntil(() -> RowItem(objMain, "0001002A") != null, 10000));
		assertEquals("Demo Store", RowItem(objMain, "0001002A")._strName);

		// Once paused, the screen is no longer shown, so the next beacon, minor 0x2B, must end up
		// as a notification rather than a row.
		Device._ctlMain.pause();
		objCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Beacon(0x0001, 0x002B));
		NotificationManager objNotifMgr = (NotificationManager)objMain.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Device.RunUntil(() -> shadowOf(objNotifMgr).getNotification(MainActivity.NOTIFICATION_ID) != null, 10000));
		assertEquals(objMain.getString(R.string.NotificationMsg),
				shadowOf(objNotifMgr).getNotification(MainActivity.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void pushMessageNotifiesAndItsMainScreenLooksTheCodeUp()
	{
		// The full message carries a title, a text and a code.
		Bundle bndlData = new Bundle();
		bndlData.putString("title", "Coupons");
		bndlData.putString("message", "New coupon");
		bndlData.putString("mds-code", "TAGDEMO-COUPON");
		GCMListenerSvc objSvc = Robolectric.buildService(GCMListenerSvc.class).create().get();
		// An earlier message with only a code; the checks below show that the notification under
		// the shared id is the later one and carries the later code.
		Bundle bndlEarlier = new Bundle();
		bndlEarlier.putString("mds-code", "TAGWELCOME");
		objSvc.onMessageReceived("push", bndlEarlier);			// its notification is not tapped
		objSvc.onMessageReceived("push", bndlData);

		NotificationManager objNotifMgr = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification objNotif = shadowOf(objNotifMgr).getNotification(GCMListenerSvc.NOTIFICATION_ID);
		assertNotNull(objNotif);
		assertEquals("Coupons", objNotif.extras.getString(Notification.EXTRA_TITLE));
		// The pending intent's saved intent is what a tap would send; its code extra is checked,
		// and then it starts the main screen as a tap would.
		Intent objOpen = shadowOf(objNotif.contentIntent).getSavedIntent();
		assertEquals("TAGDEMO-COUPON", objOpen.getStringExtra("com.velmera.extra.code"));

		MainActivity objMain = Device.StartMain(objOpen);
		assertTrue(Device.RunUntil(() -> RowItem(objMain, "TAGDEMO-COUPON") != null, 15000));
		assertTrue(Device.HistoryCodes().contains("TAGDEMO-COUPON"));
	}

	@Test
	public void registrationStoresThePushTokenAndTheDemographicsCarryIt() throws Exception
	{
		// Preparing the device is expected to start the registration service; the next started
		// service intent is checked to name RegIntentSvc.
		Context objApp = Device.Prepare();
		Intent objReg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegIntentSvc.class.getName(), objReg.getComponent().getClassName());
		// Robolectric does not run a started service's command on its own, so the service is built
		// with that intent and given one start command.
		Robolectric.buildService(RegIntentSvc.class, objReg).create().startCommand(0, 1);

		MojoSettings objSettings = MojoSettings.GetInstance();
		// Asks InstanceID for a token with the same sender id and the GCM scope; the test expects
		// it to match the token the registration stored.
		String strToken = InstanceID.getInstance(objApp).getToken(Long.toString(MojoSettings.LNG_GMN_PROJECT_NUM), "GCM", null);
		// Waits until the settings hold the token and the demographics bytes contain it;
		// ISO-8859-1 maps each byte to one char, so any byte sequence can be searched as text.
		assertTrue(Device.RunUntil(() -> strToken.equals(objSettings._strDvcToken)
				&& new String(objSettings._abDemogsData, StandardCharsets.ISO_8859_1).contains(strToken), 10000));
	}
}
