// Stand-in for the host's net.dries007.tfc.common.TFCTags: only what the mod calls.
package net.dries007.tfc.common;

public class TFCTags {
}
