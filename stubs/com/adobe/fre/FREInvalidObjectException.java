// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre), which the AIR runtime provides
// on a device.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
}
