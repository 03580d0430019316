// Stand-in for the host's net.dries007.tfc.util.climate.Climate: only what the mod calls.
package net.dries007.tfc.util.climate;

public class Climate {
}
