/*
 * Tests SecurityService against a vault whose primary and backup addresses are the file URI of a
 * JUnit temporary folder, so the properties file written there supplies the salt. Each envelope
 * test builds a service from inline platform XML, runs an encrypter over a DialogResponse and its
 * n-best results, asks the service to decrypt the wrapped data key, and opens every sealed field
 * with plain JCE AES-GCM. The remaining tests cover masking with no vault, a disabled vault, and
 * addresses that are not local folders.
 */
package com.jalsator.diamant.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.api.model.Entity;
import com.jalsator.diamant.api.model.EntityInstance;
import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.LogOptions;
import com.jalsator.diamant.parsers.platformconfig.PlatformConfigParser;
import com.jalsator.kms.KeyManagementServiceException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Vault runs through the local stand-in: its addresses are folders on this machine.
 */
class SecurityServiceTest {

    /**
     * Static so that one folder is shared by all tests and already exists when setUp writes into
     * it.
     */
    @TempDir
    static Path vault;

    private static GenericLogger logger;

    @BeforeAll
    static void setUp() throws Exception {
        logger = new GenericLogger(new LogOptions(), "Test");
        logger.initLogging();
        DialogManager.getInstance().setLogger(logger);
        // The salt tests expect getSalt to return this value, "pepper".
        Files.writeString(vault.resolve("salt.properties"), "value=pepper\n");
        // Set before any test builds a service; VaultKMS treats a vault whose token is null or
        // empty as unusable.
        System.setProperty("VAULT_TOKEN", "test-token");
    }

    @AfterAll
    static void tearDown() {
        System.clearProperty("VAULT_TOKEN");
    }

    /**
     * The addresses and flag go into a minimal VaultSettings element, the parser reads it, and
     * init receives the parsed settings; the status-check test expects this method to throw when
     * no address is a usable folder.
     */
    private static SecurityService service(String primary, String backup, boolean enabled) throws Exception {
        String xml = "<DiaManT><PlatformOptions><VaultSettings primaryAddress=\"" + primary + "\" backupAddress=\"" + backup
                + "\" enabled=\"" + enabled + "\"/></PlatformOptions></DiaManT>";
        PlatformConfigParser parser = new PlatformConfigParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
        parser.parseFile();
        SecurityService securityService = new SecurityService();
        securityService.init(parser.getSecuritySettings());
        return securityService;
    }

    /**
     * AES-GCM with the 12-byte IV in front, as the envelope writes it.
     */
    private static byte[] open(byte[] dataKey, byte[] sealed) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag and the first 12 bytes as IV, which is the layout AesGcm.seal writes; the
        // remaining bytes are cipher text plus tag.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dataKey, "AES"), new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    private static String openText(byte[] dataKey, String sealed) throws Exception {
        return new String(open(dataKey, Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8);
    }

    @Test
    void envelopeEncryptionIsUndoneWithTheDataKeyVaultDecrypts() throws Exception {
        String address = vault.toUri().toString();
        SecurityService securityService = service(address, address, true);

        DialogResponse response = new DialogResponse();
        response.setUtterance("my card is 4111 1111");
        response.getAsrData().setAudio(new byte[] {1, 2, 3});
        response.setAnnotations(List.of(card("FullEnvelopeEncryption")));
        Entity card = card("FullEnvelopeEncryption");
        NBestResult nbest = new NBestResult();
        nbest.setUtterance("my card is 4111 1111");
        nbest.setEntities(Collections.singletonList(card));

        // One encrypter call seals the response fields and every n-best result, so all of them
        // must open with the single data key checked below.
        securityService.getEncrypter("FullEnvelopeEncryption", null).encrypt(response, List.of(nbest), logger);

        assertEquals("pepper", securityService.getSalt());
        assertEquals(1, response.getEncrypted());
        assertTrue(response.getEncryptedKey().startsWith("vault:"));
        // The wrapped key decrypts to Base64 text rather than raw bytes, because Envelope wraps
        // the Base64 of the key's encoding; decoding gives the 32-byte AES key.
        byte[] dataKey = Base64.getDecoder().decode(securityService.decrypt(response.getEncryptedKey()));
        assertEquals("my card is 4111 1111", openText(dataKey, response.getUtterance()));
        assertArrayEquals(new byte[] {1, 2, 3}, open(dataKey, response.getAsrData().getAudio()));
        // one envelope (one data key) serves the n-best results too; spaces are dropped from values
        assertEquals("my card is 4111 1111", openText(dataKey, nbest.getUtterance()));
        String value = card.getInstances().get(0).getValue();
        // Entity values are wrapped in the four-character markers "{[#_" and "_#]}"; substring(4,
        // length - 4) strips them before Base64 decoding, and "4111 1111" comes back as
        // "41111111".
        assertTrue(value.startsWith("{[#_") && value.endsWith("_#]}"));
        assertEquals("41111111", openText(dataKey, value.substring(4, value.length() - 4)));
        // the step's annotations as its n-best entities
        value = response.getAnnotations().get(0).getInstances().get(0).getValue();
        assertEquals("41111111", openText(dataKey, value.substring(4, value.length() - 4)));
    }

    @Test
    void shortCardValueIsEncryptedWhole() throws Exception {
        String address = vault.toUri().toString();
        SecurityService securityService = service(address, address, true);
        DialogResponse response = new DialogResponse();
        response.setAnnotations(List.of(card("CCEnvelopeEncryption")));

        // An empty n-best list leaves the annotation as the only sealed value; its whole eight
        // digits must come back.
        securityService.getEncrypter("CCEnvelopeEncryption", null).encrypt(response, List.of(), logger);

        byte[] dataKey = Base64.getDecoder().decode(securityService.decrypt(response.getEncryptedKey()));
        String value = response.getAnnotations().get(0).getInstances().get(0).getValue();
        assertEquals("41111111", openText(dataKey, value.substring(4, value.length() - 4)));
    }

    @Test
    void fullMaskingMasksTheAnnotationsAsTheNBestEntities() throws Exception {
        DialogResponse response = new DialogResponse();
        response.setAnnotations(List.of(card("Full")));

        // A service that was never initialised is enough here, because the test expects masking to
        // work with no vault; the value becomes "***".
        new SecurityService().getEncrypter("Full", null).encrypt(response, List.of(), logger);

        assertEquals("***", response.getAnnotations().get(0).getInstances().get(0).getValue());
    }

    private static Entity card(String sensitivityLevel) {
        Entity card = new Entity();
        card.setName("CardNumber");
        card.setSensitivityLevel(sensitivityLevel);
        // The space inside the number lets the tests check that sealed values lose it.
        card.setInstances(Collections.singletonList(new EntityInstance("4111 1111")));
        return card;
    }

    @Test
    void withVaultDisabledEnvelopeEncryptionIsRefusedAndSaltIsEmpty() throws Exception {
        // Empty addresses with the flag off: the test expects an empty salt and an envelope
        // encrypter that is refused.
        SecurityService securityService = service("", "", false);

        assertEquals("", securityService.getSalt());
        assertThrows(KeyManagementServiceException.class, () -> securityService.getEncrypter("CCEnvelopeEncryption", null));
    }

    @Test
    void vaultNotOnThisMachineFailsTheStatusCheck() {
        // Neither address is a "file:" URL, so VaultKMS gets no folder for either vault and
        // reports UNAVAILABLE; building the service must then fail.
        assertThrows(InitializationException.class, () -> service("https://vault.example.org:8200", "https://vault.example.org:8201", true));
    }
}
