// Stand-in for Moving Elevators: only the members this mod calls.
package com.supermartijn642.movingelevators.elevator;

public class ElevatorCage {
}
