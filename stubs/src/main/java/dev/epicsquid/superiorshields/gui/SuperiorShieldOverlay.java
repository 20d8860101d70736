// Stand-in for Superior Shields: only the members this mod calls.
package dev.epicsquid.superiorshields.gui;

public class SuperiorShieldOverlay {
}
