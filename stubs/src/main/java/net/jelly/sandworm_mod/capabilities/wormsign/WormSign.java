// Stand-in for Sandworm Mod: only the members this mod calls.
package net.jelly.sandworm_mod.capabilities.wormsign;

public class WormSign {
    private int ws;
    private int stage;
    private int stageTimer;
    private int signTimer;
    private int respawnTimer;
    private int thisJumpTime;
    private double multiplier;

    public int getWS() {
        return ws;
    }

    public void setWS(int ws) {
        this.ws = ws;
    }

    public void addWS(int add) {
        ws += add;
    }

    public void subWS(int sub) {
        ws -= sub;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setStageTimer(int stageTimer) {
        this.stageTimer = stageTimer;
    }

    public void decrementStageTimer() {
        stageTimer--;
    }

    public boolean dropStage() {
        return stageTimer <= 0;
    }

    public int getSignTimer() {
        return signTimer;
    }

    public void setSignTimer() {
        signTimer = 200;
    }

    public void decrementSignTimer() {
        if (signTimer > 0) signTimer--;
    }

    public void setRespawnTimer(int respawnTimer) {
        this.respawnTimer = respawnTimer;
    }

    public void decrementRespawnTimer() {
        if (respawnTimer > 0) respawnTimer--;
    }

    public boolean canRespawn() {
        return respawnTimer <= 0;
    }

    public void addThisJumpTime(int time) {
        thisJumpTime += time;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public void addMultiplier(double add) {
        multiplier += add;
    }
}
