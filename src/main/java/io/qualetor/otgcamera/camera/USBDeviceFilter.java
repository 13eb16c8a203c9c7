/*
 * Parses an XML device filter once into a list of entries and tests attached USB devices against
 * them. The constructor walks the parser events to the end of the document, turning each
 * usb-device start tag into an Entry. A field left at -1 or null means the attribute was absent,
 * and it matches anything. matchesHostDevice passes a device when at least one entry matches, so
 * an empty filter matches nothing.
 */
package io.qualetor.otgcamera.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The usb-device entries of an XML device filter (res/xml/device_filter.xml), matched the way
 * Android matches the usb-device filters of USB_DEVICE_ATTACHED: every attribute given must equal
 * the device's value; class, subclass and protocol match the device's own or one of its interfaces'.
 */
public class USBDeviceFilter {
    private static class Entry {
        /**
         * -1 marks a numeric attribute the entry does not give.
         */
        int vendorId = -1, productId = -1, deviceClass = -1, subclass = -1, protocol = -1;
        String manufacturerName, productName, serialNumber;

        /**
         * Each of class, subclass and protocol is checked only if the entry gives it; an entry
         * giving none of them matches any triple.
         */
        boolean matchesClass(int c, int s, int p) {
            return (deviceClass == -1 || c == deviceClass) && (subclass == -1 || s == subclass)
                    && (protocol == -1 || p == protocol);
        }

        boolean matches(UsbDevice device) {
            if (vendorId != -1 && device.getVendorId() != vendorId)
                return false;
            if (productId != -1 && device.getProductId() != productId)
                return false;
            if (manufacturerName != null && !Objects.equals(manufacturerName, device.getManufacturerName()))
                return false;
            if (productName != null && !Objects.equals(productName, device.getProductName()))
                return false;
            if (serialNumber != null && !Objects.equals(serialNumber, device.getSerialNumber()))
                return false;
            // The id and string tests above must all pass first. Only then is the class triple
            // tried, first on the device itself and then on each interface in turn.
            if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol()))
                return true;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (matchesClass(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                        usbInterface.getInterfaceProtocol()))
                    return true;
            }
            // Neither the device nor any of its interfaces has a matching class triple.
            return false;
        }
    }

    private final ArrayList<Entry> mEntries = new ArrayList<>();

    public USBDeviceFilter(XmlPullParser parser) throws XmlPullParserException, IOException {
        // getEventType gives the current event, so a parser that has already advanced is read from
        // where it stands.
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG || !"usb-device".equals(parser.getName()))
                continue;
            Entry entry = new Entry();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                switch (name) {
                    // continue moves on to the next attribute of the for loop, skipping number
                    // parsing for these string attributes.
                    case "manufacturer-name": entry.manufacturerName = value; continue;
                    case "product-name": entry.productName = value; continue;
                    case "serial-number": entry.serialNumber = value; continue;
                }
                // Numbers are decimal, or hexadecimal with a 0x prefix.
                int number = value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
                // For example, "0x046d" and "1133" both give 1133. Any attribute not named in
                // either switch is still parsed as a number, then ignored, and a non-numeric value
                // throws NumberFormatException out of the constructor.
                switch (name) {
                    case "vendor-id": entry.vendorId = number; break;
                    case "product-id": entry.productId = number; break;
                    case "class": entry.deviceClass = number; break;
                    case "subclass": entry.subclass = number; break;
                    case "protocol": entry.protocol = number; break;
                }
            }
            // An entry is added even if it has no attributes, and such an entry matches every
            // device.
            mEntries.add(entry);
        }
    }

    public boolean matchesHostDevice(UsbDevice device) {
        for (Entry entry : mEntries) {
            if (entry.matches(device))
                return true;
        }
        return false;
    }
}
