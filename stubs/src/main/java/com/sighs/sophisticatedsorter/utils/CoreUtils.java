// Stand-in for Sophisticated Sorter: only the members this mod calls.
package com.sighs.sophisticatedsorter.utils;

public class CoreUtils {
}
