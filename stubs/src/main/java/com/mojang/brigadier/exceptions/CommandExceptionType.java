// Stand-in for Brigadier: only the members this mod calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
