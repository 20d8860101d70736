// Stand-in for Leawind's Third Person: only the members this mod calls.
package com.github.leawind.thirdperson;

public class ThirdPersonStatus {
}
