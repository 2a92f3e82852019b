/*
 * Exercises the key generation tool. It generates and verifies each of five kinds, and hands the
 * generated files back as results to the SSL and SSH user callers. It also refuses missing or bad
 * input and keeps a typed start time in the certificate. Menu item 14 generates, 15 verifies and
 * 13 returns the result, and outcomes are read from the last alert. Tests that write keystores
 * register the spongycastle provider first.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class viewGenerateKeysTest {

	@Test
	public void generatesAndVerifiesEachKindOfKey() throws Exception {
		// Android offers BKS keystores through its BouncyCastle provider; here spongycastle stands in.
		Security.addProvider(new BouncyCastleProvider());
		viewGenerateKeys keys = open(viewGenerateKeys.class);
		keys.keystorePassword.setText("secret");
		keys.keymanagerPassword.setText("secret");
		String[] generated = {"Certificate generated", "Symmetric key generated", "Key pair generated", "Key pair generated", "Public key generated"};
		String[] verified = {"Certificate verified", "Symmetric key verified", "Key pair verified", "Key pair verified", "Public keys verified!"};
		// Kinds 1 to 5 are selector positions after the first one, which is no choice; generated
		// and verified hold each kind's alert text at index kind - 1.
		for (int kind = 1; kind <= 5; kind++) {
			keys.generateSelector.setSelection(kind);
			// Kind 5 derives a public key from a private one, so it reuses the private key path
			// filled by the earlier key pair kinds, with the RSACERT algorithm.
			if (kind == 5) {
				keys.publicFromPrivatePrivateKeyPath.setText(keys.asymmetricPrivateKeyPath.getText());
				keys.publicFromPrivateAlgorithm.setSelection(Arrays.asList(keys.publicFromPrivateValues).indexOf("RSACERT"));
			}
			shadowOf(keys).clickMenuItem(14);
			// Each wait allows up to 60 s for the alert to appear.
			waitFor(ToolTestUtil::lastAlert, generated[kind - 1], 60000);
			shadowOf(keys).clickMenuItem(15);
			waitFor(ToolTestUtil::lastAlert, verified[kind - 1], 60000);
		}
	}

	@Test
	public void handsTheGeneratedFilesBackToTheSslAndUsersTabs() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		// With _loadedfrom_id tabsslfrag, the result is a DataSaveServers carrying the keystore
		// file and its password.
		viewGenerateKeys ssl = open(viewGenerateKeys.class, new Intent().putExtra("_loadedfrom_id", "tabsslfrag"));
		ssl.keystorePassword.setText("secret");
		shadowOf(ssl).clickMenuItem(14);
		waitFor(ToolTestUtil::lastAlert, "Certificate generated", 60000);
		shadowOf(ssl).clickMenuItem(13);
		DataSaveServers server = (DataSaveServers) shadowOf(ssl).getResultIntent().getSerializableExtra("_DataSaveServers");
		assertTrue(new File(server.general_ssl_keystorefile).isFile());
		assertEquals("secret", server.general_ssl_keystorepassword);

		// With sshuser, the result is a DataSaveServersUsers with the public key location, and
		// generating without choosing a kind yields a key pair.
		viewGenerateKeys ssh = open(viewGenerateKeys.class, new Intent().putExtra("_loadedfrom_id", "sshuser"));
		shadowOf(ssh).clickMenuItem(14);
		waitFor(ToolTestUtil::lastAlert, "Key pair generated", 60000);
		shadowOf(ssh).clickMenuItem(13);
		DataSaveServersUsers user = (DataSaveServersUsers) shadowOf(ssh).getResultIntent().getSerializableExtra("_DataSaveServersUsers");
		assertTrue(new File(user.general_pubkeyloc).isFile());
	}

	@Test
	public void refusesNoChoiceAndABadKeySize() {
		viewGenerateKeys keys = open(viewGenerateKeys.class);
		shadowOf(keys).clickMenuItem(14);
		assertEquals("Please select first what you want to generate.", lastAlert());
		// Position 2 is the symmetric key, whose size must parse as a number.
		keys.generateSelector.setSelection(2);
		keys.symmetricKeySize.setText("big");
		shadowOf(keys).clickMenuItem(14);
		assertEquals("The key size is not a valid number.", lastAlert());
	}

	@Test
	public void theTypedStartTimeIsTheCertificatesStartTime() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		viewGenerateKeys keys = open(viewGenerateKeys.class);
		keys.keystorePassword.setText("secret");
		keys.keymanagerPassword.setText("secret");
		keys.generateSelector.setSelection(1);
		// The expected date below is parsed with the same pattern, in the default time zone.
		keys.notBeforeDate.setText("2020-01-02 12:30:00");
		shadowOf(keys).clickMenuItem(14);
		waitFor(ToolTestUtil::lastAlert, "Certificate generated", 60000);
		// The keystore is reopened with the type, file, password and alias that the form used, so
		// the certificate can be read back.
		KeyStore store = KeyStore.getInstance(keys.keystoreTypeValues[keys.keystoreType.getSelectedItemPosition()]);
		try (FileInputStream in = new FileInputStream(keys.keystoreFile.getText().toString().trim())) {
			store.load(in, "secret".toCharArray());
		}
		X509Certificate cert = (X509Certificate) store.getCertificate(keys.certificateAlias.getText().toString().trim());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 12:30:00"), cert.getNotBefore());
	}
}
