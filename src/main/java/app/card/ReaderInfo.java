/*
 * Describes one card reader reached over USB, Bluetooth or a card terminal, and derives its
 * connection name, model string, display name, category and version from the device, the region
 * and the series letter. Each constructor fixes the type code and reads the name from the matching
 * device object, which is the only one of the three device fields it sets. resolveModel maps the
 * type and USB vendor and product IDs to a model string and caches it in model for USB and
 * terminal readers. getModelKey and matches build on that cache. getDisplayName refines the same
 * mapping with the variant and the raw USB descriptors. setVariant fills in the variant later and
 * only once, and getCategory and getDisplayName read it.
 */
package app.card;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import app.format.MessageFormat;

import java.text.DecimalFormat;

import javax.smartcardio.CardTerminal;

// ============================================================
// ReaderInfo -- Data class that holds information about a card reader.
// This class stores the device, type of reading, and other details like model, region, or version.
public final class ReaderInfo {

    /**
     * Used only by getModelKey, which appends it for USB readers; the USB constructor fills it
     * from its slot argument.
     */
    public int slot;
    /**
     * Only the device field that matches the type is set, so the other device fields stay null for
     * a given reader.
     */
    public UsbDevice usbDevice;
    public BluetoothDevice bluetoothDevice;
    public CardTerminal cardTerminal;
    /**
     * Set only by the USB constructor, so getVersion and the USB branch of getDisplayName need a
     * USB reader.
     */
    public UsbManager usbManager;

    public final String name;
    /**
     * 1 is USB and 4 is card terminal, both set by their constructors. The Bluetooth constructor
     * passes its own value through, and the methods test for 2, 3 and 5.
     */
    public final int type;
    /**
     * Compared against "CA" in getCategory and resolveModel to pick the regional rules and model
     * prefixes.
     */
    public final String region;
    /**
     * First character of the code passed to a constructor; 'W' and 'M' pick alternate model names.
     */
    public final char series;

    /**
     * Empty until resolveModel stores a result for USB or terminal readers; getModelKey treats
     * empty as not yet resolved.
     */
    public String model;
    /**
     * Starts as "" so setVariant can detect that it is still unset.
     */
    public String variant;      // Set once through setVariant

    // This function returns the USB descriptor version of the reader
    // This is used to identify different versions of readers.
    public final String getVersion()
    {
        // Without USB permission no connection is opened, and the method returns "".
        if (usbManager.hasPermission(usbDevice)) {

            UsbDeviceConnection usbConnection = usbManager.openDevice(usbDevice);
            byte[] rawDescriptor = usbConnection.getRawDescriptors();
            usbConnection.close();

            DecimalFormat decimalFormat=new DecimalFormat("00");


            // Bytes 12 and 13 of the standard USB device descriptor hold the device release
            // number, low byte first, so byte 13 becomes the major part.
            String part1=Integer.toHexString(rawDescriptor[12] & 0xff); // This part holds the version
            String part2=Integer.toHexString(rawDescriptor[13] & 0xff); // This part holds the version

            // Pads single hex digits so each part has two digits. For example, bytes 0x10 and 0x02
            // give "10" and "02", and the result is "02.10".
            if(part1.length()==1)
            {
                part1="0"+part1;
            }

            if(part2.length()==1)
            {
                part2="0"+part2;
            }

            return MessageFormat.concat(part2, ".", part1);
        }
        return "";
    }

    // This functions sets the variant, only if none has been set yet
    public final void setVariant(String version) {
        // Only the first call with a value takes effect; later calls are ignored while variant is
        // non-empty.
        if (variant.compareTo("") == 0) {
            variant = version;
        }
    }

    // Checks whether the given key equals the model key of this reader
    public final boolean matches(String key) {
        // compareTo returning 0 means the strings are equal. The key follows getModelKey, so a USB
        // key must include the "_slot" suffix.
        return (key.compareTo(getModelKey()) == 0);
    }

    // This section fills in the connection name of the reader
    public final String readName() {
        // Any exception while reading the device name yields "" rather than propagating, so the
        // constructors always get a non-null name unless the device returns null.
        try {
            if(type==1)
            {
                return usbDevice.getProductName();
            }
            else if(type==4)
            {
                return cardTerminal.getName();
            }
            else
            {
                // Every type other than 1 and 4 is read as Bluetooth, including 2, 3 and 5.
                return bluetoothDevice.getName();
            }
        } catch (Exception ex) {
            return "";
        }

    }

    // This section gets the category of the reader
    // The category is either FL or VL
    public final String getCategory() {
        String category;

        // In the "CA" region the series letter decides first: 'W' or 'M' is always FL whatever the
        // variant. Otherwise only three variants give VL.
        if(region.compareTo("CA")==0) { // Gets the category for the CA region
            if(series=='W'||series=='M') { // These series are always FL
                category = "FL";
            }
            else {
                // variant must not be null here; it is "" until setVariant stores a value, and ""
                // always gives FL.
                if (variant.equals("R-021R") || variant.equals("HM04") || variant.equals("FC01"))
                    category = "VL"; // These variations are always VL
                else
                    category = "FL"; // Otherwise, it is FL
            }
        }
        else {
            // Gets the category for the other regions
            if(variant.equals("R-021R")||variant.equals("FI01")||variant.equals("FA01")||variant.equals("FI02")||
                    variant.equals("FA02")||variant.equals("HA01")||variant.equals("XA01")||variant.equals("XA02")||
                    variant.equals("HM01")||variant.equals("HM02")||variant.equals("HM03")||variant.equals("HM04")||
                    variant.equals("HM05")||variant.equals("HM06")||variant.equals("HM07")||variant.equals("HM08")||
                    variant.equals("HM09")||variant.equals("FC01"))
                category="VL";
            else
                category="FL";
        }
        return category; // Returns FL or VL
    }

    // This function resolves and gets the name of the reader's model
    // This function gets the card reader model based on the VID and PID.
    // USB and card terminal readers store the result as their model.
    public final String resolveModel() {
        // A null name short-circuits to "" for every type, and model is left unchanged.
        String resModel = name;
        if (resModel == null) {
            return "";
        }

        // This section process the logic for each of the connection types

        // Bluetooth readers
        if (type == 2 || type == 3) {
            // Bluetooth names without "FT" are returned unchanged. With "FT", type 2 prefixes
            // "TDAi301BT_" and type 3 prefixes "TDAx301BLx_"; for example "FT1234" on type 3 gives
            // "TDAx301BLx_FT1234". Bluetooth results are never cached in model.
            if(name.contains("FT")) {
                if (type == 2) {
                    resModel = "TDAi301BT_" + name;
                } else {
                    resModel = name;
                }

                if(type==3) {
                    resModel = "TDAx301BLx_" + name;
                }
            }
            // Otherwise, just leave the name
            return resModel;
        }
        // USB readers
        else if (type == 1) {
            // Each vendor and product ID pair picks a fixed model, with the series letter or
            // region choosing alternates. An unmatched pair keeps the device's product name as the
            // model.
            int pid =  usbDevice.getProductId();
            int vid = usbDevice.getVendorId();
            int versionNumber = usbDevice.getDeviceId();

            char reg;
            reg = series; // This gets the series of the reader

            if (vid == 1254 && pid == 20758) {
                if (reg == 'W') {
                    resModel = "TDW3310x2";
                } else {
                    resModel = "TDA3310x2"; // Everything else
                }
            } else if (vid == 1254 && pid == 22545) {
                if (reg == 'W') {
                    resModel = "TDW2900R";
                } else {
                    resModel = "TDA2900R"; // Everything else
                }
            } else if (vid == 1254 && pid == 22546) {
                resModel = "TDA2910R";
            } else if (vid == 1254 && pid == 22548) {
                if (reg == 'W') {
                    resModel = "TDW2900R";
                } else {
                    resModel = "TDA2900R"; // Everything else
                }
            } else if (vid == 1254 && pid == 22549) {
                resModel = "TDA2910R";
            } else if (vid == 1254 && pid == 22557) {
                if (reg == 'W') {
                    resModel = "TDW2920R";
                } else {
                    resModel = "TDA2920R";
                }
            } else if (vid == 1839 && pid == 45312) {
                resModel = "TDA39Vx";
                if (region.compareTo("CA") == 0) {
                    resModel = "CDA39Vx";
                }
            } else if (vid == 1839 && pid == 45056) {
                resModel = "TDA3901BE_USB";
            } else if (vid == 2414 && pid == 1283) {
                resModel = "TDA301xx";
                if (region.compareTo("CA") == 0) {
                    resModel = "CDA301xx";
                }
            } else if (vid == 2414 && pid == 1562) {
                resModel = "TDAi301BT_USB";
            } else if (vid == 2414 && pid == 1564) {
                resModel = "TDAi301UxVx";
            } else if (vid == 2414 && pid == 1572) {
                resModel = "TDAx301BLx_USB";
            } else if (vid == 11128 && pid == 67) {
                if (reg == 'W') {
                    resModel = "PDW121RS";
                } else {
                    resModel = "PDA121RS";
                }
                // Checked after the W test, so 'M' overrides and yields "XDM121RS".
                if (reg == 'M') {
                    resModel = "XDM121RS";
                }
            } else if (vid == 1254 && pid == 22544) {
                // This ID pair only changes the model when the product name is "cnt reader",
                // ignoring case; any other name is kept as the model.
                if (name.compareToIgnoreCase("cnt reader") == 0) {
                    if (reg == 'W') {
                        resModel = "PDW_CNT";
                    } else {
                        resModel = "PDA3500RS";
                    }
                    if (reg == 'M') {
                        resModel = "XDM3500RS";
                    }
                }
            }

            // Caching the result means later getModelKey calls reuse it instead of resolving
            // again.
            model = resModel;
            return resModel;
        }
        // Card terminal readers
        else if (type == 4) {
            // Keeps the last six characters of the terminal name; for example, a name ending in
            // "123456" gives "TDA3901BE_123456". The name must therefore have at least six
            // characters.
            resModel = "TDA3901BE_" + name.substring(name.length() - 6);
            model = resModel;
        }

        // Type 5 and any other unknown type fall through and return the name itself.
        return resModel;
    }

    // This function returns the full name of the reader
    public final String getDisplayName() {
        // A null name returns "" at once, as in resolveModel.
        String resModel = name;
        if (resModel == null) {
            resModel = "";
            return resModel;
        }

        // This section process the logic for each of the connection types

        // Just worrying about Bluetooth connections
        if (type == 2 || type == 3) {
            // Unlike resolveModel, the name itself is not appended. Type 3 picks its label from
            // the variant, and an unknown or empty variant gives "TDAi301BL".
            if(name.contains("FT")) {
                if (type == 2) {
                    resModel = "TDAi301BT";
                }
                if (type == 3) {
                    if (variant.compareTo("FI01") == 0) {
                        resModel = "TDAi301BL";
                    } else if (variant.compareTo("FA01") == 0) {
                        resModel = "TDA301BL"; // BL
                    } else if (variant.compareTo("FI02") == 0) {
                        resModel = "TDAi301BLM";
                    } else if (variant.compareTo("FA02") == 0) {
                        resModel = "TDA301BLM";
                    } else {
                        resModel = "TDAi301BL";
                    }
                }
            }
        }
        // Just worrying about USB connections
        else if (type == 1) {
            int pid =  usbDevice.getProductId();
            int vid = usbDevice.getVendorId();

            // With permission, the variant and descriptor byte 13 refine the label. Without it,
            // the method falls back to resolveModel, which also stores the model.
            if (usbManager.hasPermission(usbDevice)) {
                // Reads the raw descriptors, which tell some versions apart
                UsbDeviceConnection usbConnection = usbManager.openDevice(usbDevice);
                byte[] results = usbConnection.getRawDescriptors();
                usbConnection.close();

                char reg;

                reg = series; // This is the series of the reader

                if (vid == 1254 && pid == 20758) {
                    resModel = "TDA3310x2";
                    if (reg == 'W') {
                        resModel = "TDW3310x2";
                    }
                } else if (vid == 1254 && pid == 22545) {
                    resModel = "TDA2900R";
                    if (reg == 'W') {
                        resModel = "TDW2900R";
                    }
                } else if (vid == 1254 && pid == 22546) {
                    resModel = "TDA2910R";
                } else if (vid == 1254 && pid == 22548) {
                    resModel = "TDA2900R";
                    if (reg == 'W') {
                        resModel = "TDW2900R";
                    }
                } else if (vid == 1254 && pid == 22549) {
                    resModel = "TDA2910R";
                } else if (vid == 1254 && pid == 22557) {
                    resModel = "TDA2920R";
                    if (reg == 'W') {
                        resModel = "TDW2920R";
                    }
                } else if (vid == 1839 && pid == 45312) {
                    // If the variant matches none of the three checks, resModel keeps the device
                    // name.
                    if (variant.compareTo("HM03") == 0) {
                        resModel = "TDA39VC2";
                    }
                    if (variant.compareTo("HM04") == 0) {
                        resModel = "CDA39VC2";
                    }
                    if (variant.compareTo("R-021R") == 0) {
                        resModel = "TDA39Vx";
                    }
                } else if (vid == 1839 && pid == 45056) {
                    resModel = "TDA3901BE_USB";
                } else if (vid == 2414 && pid == 1283) {
                    resModel = "TDA301xx";

                    if (variant.compareTo("FA01") == 0) {
                        resModel = "TDA301VC";
                    }
                    if (variant.compareTo("FA02") == 0) {
                        resModel = "TDA301VM";
                    }
                    if (variant.compareTo("FC01") == 0) {
                        resModel = "CDA301VC";
                    }

                } else if (vid == 2414 && pid == 1562) {
                    if (variant.compareTo("FA01") == 0) {
                        resModel = "TDA301BT_USB";
                    } else {
                        resModel = "TDAi301BT_USB"; // Otherwise just the BT
                    }
                } else if (vid == 2414 && pid == 1564) {
                    resModel = "TDAi301UxVx";
                    if (variant.compareTo("FI01") == 0) {
                        // For this device the label depends only on descriptor byte 13, whichever
                        // branch is taken. Values 5 or 8 give "TDAi301VC", values 0 to 4, 6 or 7
                        // give "TDAi301U8A", and any other value keeps "TDAi301UxVx".
                        if (results[13] == 5 || results[13] == 8)
                        {
                            resModel = "TDAi301VC";
                        }
                        if (results[13] == 0 || results[13] == 1 || results[13] == 2 || results[13] == 3 || results[13] == 4 || results[13] == 6 || results[13] == 7) {
                            resModel = "TDAi301U8A";
                        }
                    } else {
                        if (results[13] == 5 || results[13] == 8)
                        {
                            resModel = "TDAi301VC";
                        }
                        if (results[13] == 0 || results[13] == 1 || results[13] == 2 || results[13] == 3 || results[13] == 4 || results[13] == 6 || results[13] == 7) {
                            resModel = "TDAi301U8A";
                        }
                    }
                } else if (vid == 2414 && pid == 1572) {
                    resModel = "TDAi301BL_USB"; // Default case
                    if (variant.compareTo("FI01") == 0) {
                        resModel = "TDAi301BL_USB";
                    } else if (variant.compareTo("FA01") == 0) {
                        resModel = "TDA301BL_USB";
                    } else if (variant.compareTo("FI02") == 0) {
                        resModel = "TDAi301BLM_USB";
                    } else if (variant.compareTo("FA02") == 0) {
                        resModel = "TDA301BLM_USB";
                    } else {
                        resModel = "TDAi301BL_USB";
                    }
                } else if (vid == 11128 && pid == 67) {
                    resModel = "PDA121RS";
                    if (reg == 'W') {
                        resModel = "PDW121RS";
                    }
                    if (reg == 'M') {
                        resModel = "XDM121RS";
                    }
                } else if (vid == 1254 && pid == 22544) {
                    // Differs from resolveModel here: a series other than W or M gives "PDA_CNT"
                    // rather than "PDA3500RS".
                    if (name.compareToIgnoreCase("cnt reader") == 0) {
                        resModel = "PDA_CNT";
                        if (reg == 'W') {
                            resModel = "PDW_CNT";
                        }
                        if (reg == 'M') {
                            resModel = "XDM3500RS";
                        }
                    }
                }
            } else {
                resModel = this.resolveModel();
            }
        }
        // Card terminal readers
        else if (type == 4) {
            // Terminal readers get a fixed label without the name suffix that resolveModel
            // appends.
            resModel = "TDA3901BE";
        }
        // Type 5 readers drop the last six characters of the name
        else if (type == 5){
            // Names of eight or more characters lose their last six, then one trailing underscore.
            // For example, "ABCD_123456" becomes "ABCD_" and then "ABCD". Shorter names are
            // returned whole.
            if(name.length()>=8) {
                resModel = name.substring(0, name.length() - 6);
                if (resModel.endsWith("_")) {
                    resModel = resModel.substring(0, resModel.length() - 1);
                }
            }
        }
        return resModel; // This is the proper name of the reader model
    }

    // Returns the stored model, or resolves it if none is stored yet
    // USB readers get their slot appended
    public final String getModelKey() {
        StringBuilder str;
        String base;
        // Both branches append "_" and the slot for USB readers. For example, model "TDA2910R"
        // with slot 2 gives "TDA2910R_2". Bluetooth readers never cache a model, so they resolve
        // again on each call.
        if (model.compareTo("") == 0) {
            base = resolveModel();
            if (type == 1) {
                str = new StringBuilder();
                str.append(base).append("_").append(slot);
                base = str.toString();
            }
        } else {
            base = model;
            if (type == 1) {
                str = new StringBuilder();
                str.append(base).append("_").append(slot);
                base = str.toString();
            }
        }
        return base; // This is the name of the reader with the slot appended to it for USB readers
    }


    // Creates a new object of this class
    // This also declares the initial variables
    public ReaderInfo(CardTerminal term, String region, String code) {
        // model and variant must be "" before any method runs, because setVariant, getModelKey and
        // getCategory compare them without null checks.
        this.model = "";
        this.variant = "";
        this.cardTerminal = term;
        this.type = 4;
        // The name is read after cardTerminal and type are set, since readName uses both. code
        // must be non-empty or charAt(0) throws.
        this.name = this.readName();
        this.region = region;
        this.series = code.charAt(0);
    }

    // Creates a new object of this class
    // This also declares the initial variables
    public ReaderInfo(UsbDevice device, int slot, Activity context, String region, String code) {
        this.model = "";
        this.variant = "";
        this.usbDevice = device;
        // Creates the USB reader
        this.usbManager = (UsbManager) context.getSystemService("usb");
        this.type = 1;
        this.slot = slot;
        // type and usbDevice are already set, so readName takes the USB branch and uses the
        // product name.
        this.name = this.readName();
        this.region = region;
        this.series = code.charAt(0);
    }

    // Creates a new object of this class
    // This also declares the initial variables
    public ReaderInfo(BluetoothDevice device, int type, String region, String code) {
        this.model = "";
        this.variant = "";
        this.bluetoothDevice = device;
        // The caller's value becomes the type code directly, so this constructor decides whether
        // the Bluetooth branches for 2, 3 or 5 apply.
        this.type = type;
        // Every type other than 1 and 4 makes readName use bluetoothDevice, which is set just
        // above.
        this.name = this.readName();
        this.region = region;
        this.series = code.charAt(0);
    }

}
