// Stand-in for the host's net.dries007.tfc.common.TFCPoiTypes: only what the mod calls.
package net.dries007.tfc.common;

public class TFCPoiTypes {
}
