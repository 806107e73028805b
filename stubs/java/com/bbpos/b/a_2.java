/*
 * Stand-in for the BBPOS reader SDK controller (its obfuscated name a_2 kept), written from the
 * app's calls in BbposEmvHandler, WalkerReader, TransactionMapper, ReaderManager, DeviceListDialog
 * and BluetoothPairingFragment; not the vendor's code. No device is rebuilt: it plays a Walker
 * ("CHB" model) well enough for the app's code to run. It keeps the one registered a_3 listener and
 * answers on the main Looper.
 *
 * The card presented is named by the Java system property stubs.card, read at each card check:
 * PAN=YYMM=CARDHOLDER NAME[=insert|swipe|chip-swipe|chip-fail][=SECOND APPLICATION LABEL], for example
 * 4111111111111111=2912=JOHN DOE=insert=VISA DEBIT. swipe (the default) is a magnetic-stripe card
 * (service code 101), swiped. The others are chip cards (service code 201): insert is inserted where
 * the card check allows it, chip-swipe is swiped where allowed, chip-fail is inserted but its chip
 * cannot be read (the EMV start ends TERMINATED), and each is swiped when only a swipe is allowed. A
 * fifth field names a second EMV application, so the reader asks which one to use. Unset: no card; the
 * check waits for its timeout and reports NO_CARD. Nothing is encrypted: the "encrypted" tracks are
 * the plain track text hex-encoded (track 1 "%BPAN^NAME^YYMM101?", track 2 ";PAN=YYMM101?").
 *
 * TLV is BER-TLV as upper-case hex text (built with bbdevice001.TlvEncoder). Besides the EMV tags,
 * the online request carries two proprietary tags of this stand-in: C0 (KSN) and C2 (encrypted
 * track 2 equivalent); l(String) also files them under "track2EqKsn" and "encTrack2Eq".
 */
package com.bbpos.b;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice001.TlvEncoder;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class a_2 {

    /**
     * Reader events. Names as the SDK's obfuscation left them; the app's implementors log what each
     * one means.
     */
    public interface a_3 {
        void A();

        void B();

        void C();

        void D();

        void E();

        void F();

        void a();

        /** Bluetooth scan timed out. */
        void b();

        /** Bluetooth scan stopped. */
        void c();

        /** Bluetooth disconnected. */
        void d();

        void e();

        void f();

        void g();

        void h();

        void i();

        void j();

        void k();

        void l();

        void m();

        void n();

        void o();

        void p();

        void q();

        void r();

        void s();

        void t();

        void u();

        void v();

        void w();

        void x();

        void y();

        void z();

        /** Bluetooth connected. */
        void a(BluetoothDevice device);

        /** Bluetooth scan results. */
        void a(List<BluetoothDevice> devices);

        /** Batch data TLV. */
        void a(String tlv);

        /** Reversal data TLV. */
        void b(String tlv);

        /** Online process request TLV. */
        void c(String tlv);

        /** Select one of these applications (answer with b(int)). */
        void a(ArrayList<String> applications);

        void a(Hashtable<String, String> data);

        void b(Hashtable<String, String> data);

        void a(b_2 battery);

        /** Waiting for a card. */
        void a(d mode);

        /** Transaction result. */
        void a(z result);

        void a(v value);

        void a(w value);

        void a(y value);

        void a(l text);

        /** Cancel check card result. */
        void a(boolean cancelled);

        void b(boolean flag);

        void c(boolean flag);

        void d(boolean flag);

        /** Check card result. */
        void a(e result, Hashtable<String, String> data);

        /** Error. */
        void a(r error, String message);

        void a(t value, String text);

        void a(u value, Hashtable<String, String> data);

        void a(y value, String text);

        void a(boolean flag, String text);

        void b(boolean flag, String text);

        void a(boolean flag, Hashtable<String, String> data);

        void b(boolean flag, Hashtable<String, String> data);

        void a(int value, boolean flag);
    }

    /** Battery state. */
    public enum b_2 {
    }

    /** Check card mode. */
    public enum d {
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_INSERT,
        SWIPE_OR_INSERT_OR_TAP
    }

    /** Check card result. */
    public enum e {
        NO_CARD,
        BAD_SWIPE,
        MSR,
        MAG_HEAD_FAIL,
        NOT_ICC,
        INSERTED_CARD,
        USE_ICC_CARD,
        TAP_CARD_DETECTED
    }

    /** Connection mode. */
    public enum f {
        NONE,
        BLUETOOTH
    }

    /** Currency characters. */
    public enum k {
        U, S, D
    }

    /** Display text. */
    public enum l {
    }

    /** Error. */
    public enum r {
        FAIL_TO_START_BT,
        TIMEOUT,
        INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        DEVICE_BUSY,
        BLUETOOTH_PERMISSION_DENIED,
        INPUT_INVALID
    }

    public enum t {
    }

    public enum u {
    }

    public enum v {
    }

    public enum w {
    }

    public enum y {
    }

    /** Transaction result. */
    public enum z {
        APPROVED,
        TERMINATED,
        DECLINED,
        TIMEOUT,
        DEVICE_ERROR,
        ICC_CARD_REMOVED,
        NO_EMV_APPS,
        NOT_ICC,
        CARD_BLOCKED
    }

    /** Transaction type. */
    public enum aa {
        SERVICES,
        INQUIRY
    }

    private static final String deviceAddress = "00:11:22:33:44:55";
    private static final String ksn = "FFFF9876543210E00001";

    private static a_2 instance;
    private static a_3 listener;
    private static Handler handler;
    private static f mode = f.NONE;

    /** The card of the current card check: {PAN, YYMM, name, how presented[, second label]}. */
    private static String[] card;
    private static boolean cardInserted;
    private static List<String> applications;
    private static String amountTlv;
    private static String onlineTlv;
    private static boolean selectingApplication;
    private static boolean waitingOnlineResult;

    private a_2() {
    }

    /**
     * Returns the controller and makes callback its only listener.
     */
    public static a_2 a(Context context, a_3 callback) {
        if (instance == null) {
            instance = new a_2();
        }
        listener = callback;
        return instance;
    }

    /**
     * Starts the controller. The stand-in is ready as soon as it exists.
     */
    public static void W() {
    }

    public static f O() {
        return mode;
    }

    /**
     * Scans for readers whose name starts with one of names: one reader is found.
     */
    public static void c(String[] names) {
        final String name = (names != null && names.length > 0 ? names[0] : "CHB") + "0000001";
        post(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    listener.b();
                    return;
                }
                List<BluetoothDevice> found = new ArrayList<>();
                found.add(namedDevice(adapter.getRemoteDevice(deviceAddress), name));
                listener.a(found);
                listener.c();
            }
        });
    }

    /**
     * Stops the Bluetooth scan.
     */
    public static void T() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.c();
            }
        });
    }

    /**
     * Connects to the reader over Bluetooth.
     */
    public static void c(final BluetoothDevice device) {
        post(new Runnable() {
            @Override
            public void run() {
                if (device == null) {
                    listener.a(r.FAIL_TO_START_BT, "No Bluetooth device");
                } else {
                    mode = f.BLUETOOTH;
                    listener.a(device);
                }
            }
        });
    }

    /**
     * Disconnects the Bluetooth reader; anything pending is dropped.
     */
    public static void V() {
        if (mode != f.BLUETOOTH) {
            return;
        }
        cancelPending();
        mode = f.NONE;
        post(new Runnable() {
            @Override
            public void run() {
                listener.d();
            }
        });
    }

    /**
     * Check card: waits for the card named by stubs.card, in the "checkCardMode" given (default
     * SWIPE_OR_INSERT), for "checkCardTimeout" seconds (default 20).
     */
    public void h(Hashtable<String, Object> params) {
        if (!connected()) {
            return;
        }
        final d checkMode = params.get("checkCardMode") instanceof d ? (d) params.get("checkCardMode") : d.SWIPE_OR_INSERT;
        int timeoutSeconds = seconds(params.get("checkCardTimeout"), 20);
        cardInserted = false;
        card = readCard();
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(checkMode);
            }
        });

        final boolean canSwipe = checkMode != d.INSERT && checkMode != d.TAP;
        final boolean canInsert = checkMode != d.SWIPE && checkMode != d.TAP;
        if (card == null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.a(e.NO_CARD, null);
                }
            }, timeoutSeconds * 1000L);
        } else if (canInsert && !card[3].equals("swipe") && !(canSwipe && card[3].equals("chip-swipe"))) {
            post(new Runnable() {
                @Override
                public void run() {
                    cardInserted = true;
                    listener.a(e.INSERTED_CARD, null);
                }
            });
        } else if (canSwipe) {
            final Hashtable<String, String> swiped = swipeData(card);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(e.MSR, swiped);
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(e.NOT_ICC, null);
                }
            });
        }
    }

    /**
     * Cancels the card check (or the transaction under way).
     */
    public static void L() {
        cancelPending();
        selectingApplication = false;
        waitingOnlineResult = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(true);
            }
        });
    }

    /**
     * Starts the EMV transaction on the inserted card: asks for the application when the card has
     * two, then requests online processing.
     */
    public static void i(Hashtable<String, Object> params) {
        if (!connected()) {
            return;
        }
        if (card == null || !cardInserted || card[3].equals("chip-fail")) {
            final z result = card != null && cardInserted ? z.TERMINATED : z.NOT_ICC;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(result);
                }
            });
            return;
        }
        int[] cashbackRefused = new int[1];
        amountTlv = TlvEncoder.encodeAmount(params.get("amount"), params.get("cashbackAmount"),
                params.get("currencyCode"), params.get("transactionType"), cashbackRefused);
        if (amountTlv == null) {
            final String message = cashbackRefused[0] == 1 ? "Cashback not supported" : "Invalid amount";
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(r.INPUT_INVALID, message);
                }
            });
            return;
        }

        applications = new ArrayList<>();
        applications.add(brand(card[0]) + " CREDIT");
        if (card.length > 4 && card[4].trim().length() > 0) {
            applications.add(card[4].trim());
        }
        if (applications.size() > 1) {
            selectingApplication = true;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(new ArrayList<>(applications));
                }
            });
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectingApplication = false;
                    listener.a(z.TIMEOUT);
                }
            }, seconds(params.get("selectApplicationTimeout"), 40) * 1000L);
        } else {
            requestOnline(0);
        }
    }

    /**
     * Selects the application at index of the list last reported.
     */
    public static void b(int index) {
        if (!selectingApplication) {
            return;
        }
        cancelPending();
        selectingApplication = false;
        requestOnline(index >= 0 && index < applications.size() ? index : 0);
    }

    /**
     * Takes the online processing result: tag 8A "00" (hex 3030) approves, anything else declines.
     * The batch data is reported before the result.
     */
    public static void k(String tlv) {
        if (!waitingOnlineResult) {
            return;
        }
        waitingOnlineResult = false;
        String responseCode = l(tlv).get("8A");
        final z result = "3030".equalsIgnoreCase(responseCode) ? z.APPROVED : z.DECLINED;
        final String batch = onlineTlv + (responseCode != null ? TlvEncoder.encode(responseCode, "8A") : "");
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(batch);
                listener.a(result);
            }
        });
    }

    /**
     * Final confirm answer. The stand-in never asks for one.
     */
    public static void j(boolean confirmed) {
    }

    /**
     * Releases the controller: pending work is dropped, the reader is disconnected without a
     * callback and the listener is forgotten.
     */
    public static void K() {
        cancelPending();
        mode = f.NONE;
        listener = null;
        instance = null;
    }

    /**
     * Encodes tag/hex value pairs as TLV, in tag order.
     */
    public static String k(Hashtable<String, String> tags) {
        List<String> names = new ArrayList<>(tags.keySet());
        Collections.sort(names);
        StringBuilder tlv = new StringBuilder();
        for (String tag : names) {
            String element = TlvEncoder.encode(tags.get(tag), tag);
            if (element != null) {
                tlv.append(element);
            }
        }
        return tlv.toString();
    }

    /**
     * Decodes TLV into a table of upper-case hex tag to hex value (constructed tags are not opened).
     * Null or malformed input gives what could be read, possibly an empty table.
     */
    public static Hashtable<String, String> l(String tlv) {
        Hashtable<String, String> tags = new Hashtable<>();
        if (tlv == null || !TlvEncoder.isHex(tlv)) {
            return tags;
        }
        byte[] bytes = TlvEncoder.encodeMessage(tlv);
        int i = 0;
        while (i < bytes.length) {
            int tagStart = i;
            if ((bytes[i++] & 0x1F) == 0x1F) {
                while (i < bytes.length && (bytes[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= bytes.length) {
                break;
            }
            String tag = tlv.substring(2 * tagStart, 2 * i).toUpperCase(Locale.US);
            int length = bytes[i++] & 0xFF;
            if ((length & 0x80) != 0) {
                int lengthBytes = length & 0x7F;
                length = 0;
                for (int n = 0; n < lengthBytes && i < bytes.length; n++) {
                    length = (length << 8) | (bytes[i++] & 0xFF);
                }
            }
            if (i + length > bytes.length) {
                break;
            }
            tags.put(tag, tlv.substring(2 * i, 2 * (i + length)).toUpperCase(Locale.US));
            i += length;
        }
        if (tags.containsKey("C0")) {
            tags.put("track2EqKsn", tags.get("C0"));
        }
        if (tags.containsKey("C2")) {
            tags.put("encTrack2Eq", tags.get("C2"));
        }
        return tags;
    }

    private static void requestOnline(int applicationIndex) {
        onlineTlv = cardTlv(card, applications.get(applicationIndex), applicationIndex) + amountTlv;
        waitingOnlineResult = true;
        final String request = onlineTlv;
        post(new Runnable() {
            @Override
            public void run() {
                listener.c(request);
            }
        });
    }

    /**
     * The chip data of the online request.
     */
    private static String cardTlv(String[] card, String label, int applicationIndex) {
        String pan = card[0].length() % 2 == 0 ? card[0] : card[0] + "F";
        YearMonth expiry = YearMonth.parse(card[1], DateTimeFormatter.ofPattern("yyMM"));
        Random random = new Random();
        StringBuilder tlv = new StringBuilder();
        tlv.append(TlvEncoder.encode(pan, "5A"));
        tlv.append(TlvEncoder.encode(expiry.atEndOfMonth().format(DateTimeFormatter.ofPattern("yyMMdd")), "5F24"));
        tlv.append(TlvEncoder.encode(hex(card[2]), "5F20"));
        tlv.append(TlvEncoder.encode("01", "5F34"));
        tlv.append(TlvEncoder.encode(aid(card[0]) + (applicationIndex == 0 ? "1010" : "2010"), "84"));
        tlv.append(TlvEncoder.encode(hex(label), "50"));
        tlv.append(TlvEncoder.encode(hex(label), "9F12"));
        tlv.append(TlvEncoder.encode("3C00", "82"));
        tlv.append(TlvEncoder.encode("0001", "9F36"));
        tlv.append(TlvEncoder.encode("008C", "9F09"));
        tlv.append(TlvEncoder.encode(String.format("%016X", random.nextLong()), "9F26"));
        tlv.append(TlvEncoder.encode("80", "9F27"));
        tlv.append(TlvEncoder.encode("06010A03A00000", "9F10"));
        tlv.append(TlvEncoder.encode(String.format("%08X", random.nextInt()), "9F37"));
        tlv.append(TlvEncoder.encode("0000000000", "95"));
        tlv.append(TlvEncoder.encode("E800", "9B"));
        tlv.append(TlvEncoder.encode(LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")), "9A"));
        tlv.append(TlvEncoder.encode("1E0300", "9F34"));
        tlv.append(TlvEncoder.encode("0840", "9F1A"));
        tlv.append(TlvEncoder.encode("E0F8C8", "9F33"));
        tlv.append(TlvEncoder.encode("22", "9F35"));
        tlv.append(TlvEncoder.encode("00000001", "9F41"));
        tlv.append(TlvEncoder.encode(ksn, "C0"));
        tlv.append(TlvEncoder.encode(hex(";" + card[0] + "=" + card[1] + "101?"), "C2"));
        return tlv.toString();
    }

    /**
     * The check-card data of a swipe.
     */
    private static Hashtable<String, String> swipeData(String[] card) {
        String pan = card[0];
        String track1 = "%B" + pan + "^" + card[2] + "^" + card[1] + "101?";
        String track2 = ";" + pan + "=" + card[1] + "101?";
        Hashtable<String, String> data = new Hashtable<>();
        data.put("PAN", pan);
        data.put("maskedPAN", pan.substring(0, Math.min(6, pan.length()))
                + "XXXXXXXXXXXX".substring(0, Math.max(0, pan.length() - 10))
                + pan.substring(Math.max(0, pan.length() - 4)));
        data.put("expiryDate", card[1]);
        data.put("cardholderName", card[2]);
        data.put("serviceCode", card[3].equals("swipe") ? "101" : "201");
        data.put("ksn", ksn);
        data.put("encTrack1", hex(track1));
        data.put("encTrack2", hex(track2));
        data.put("track1Length", String.valueOf(track1.length()));
        data.put("track2Length", String.valueOf(track2.length()));
        return data;
    }

    /**
     * stubs.card split into {PAN, YYMM, name, how presented[, second label]}, or null for no card.
     */
    private static String[] readCard() {
        String property = System.getProperty("stubs.card");
        if (property == null || property.trim().isEmpty()) {
            return null;
        }
        String[] fields = property.trim().split("=");
        if (fields.length < 3 || !fields[0].matches("[0-9]{12,19}") || !fields[1].matches("[0-9]{4}")) {
            return null;
        }
        String[] parsed = new String[Math.max(4, fields.length)];
        System.arraycopy(fields, 0, parsed, 0, fields.length);
        String presented = fields.length > 3 ? fields[3].trim().toLowerCase(Locale.US) : "";
        parsed[3] = presented.matches("insert|chip-swipe|chip-fail") ? presented : "swipe";
        return parsed;
    }

    private static String brand(String pan) {
        if (pan.startsWith("4")) {
            return "VISA";
        } else if (pan.startsWith("34") || pan.startsWith("37")) {
            return "AMEX";
        } else if (pan.startsWith("6")) {
            return "DISCOVER";
        }
        return "MASTERCARD";
    }

    /** Registered application provider id of the card's brand. */
    private static String aid(String pan) {
        switch (brand(pan)) {
            case "VISA":
                return "A000000003";
            case "AMEX":
                return "A000000025";
            case "DISCOVER":
                return "A000000152";
            default:
                return "A000000004";
        }
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c & 0xFF));
        }
        return hex.toString();
    }

    private static int seconds(Object value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException ex) {
            return otherwise;
        }
    }

    /**
     * Commands other than scan and connect need a connected reader; otherwise an error is reported.
     */
    private static boolean connected() {
        if (mode == f.BLUETOOTH) {
            return true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(r.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Reader not connected");
            }
        });
        return false;
    }

    /**
     * Under Robolectric the device's name is kept by its shadow; elsewhere the device keeps its own.
     */
    private static BluetoothDevice namedDevice(BluetoothDevice device, String name) {
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
        } catch (Exception ignored) {
            // not under Robolectric
        }
        return device;
    }

    private static void post(Runnable event) {
        postDelayed(event, 0);
    }

    /**
     * Runs event on the main Looper, unless the listener is gone by then.
     */
    private static void postDelayed(final Runnable event, long delayMillis) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    event.run();
                }
            }
        }, delayMillis);
    }

    private static void cancelPending() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
