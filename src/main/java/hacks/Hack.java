/*
 * Models a ROM modification as a fixed list of offset and byte pairs, and checks, writes or
 * reverts them through RomManager.StaticAccess. isApplied compares every pair with the current
 * ROM. apply and unapply each guard on it, so calls must alternate: applying twice, or unapplying
 * a hack that isn't fully in place, throws. getChangable wraps the hack for the change system
 * under its localized display name.
 */
package hacks;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import rom.RomManager;

public class Hack {
    private final String name;
    /**
     * Each row holds a ROM offset in column 0 and the byte value expected there in column 1.
     */
    protected final int[][] data;

    public Hack(String name, int[][] data) {
        // The "Hack" prefix makes name the key that toString looks up in TextProvider.
        this.name = "Hack" + name;
        this.data = data;
    }

    /**
     * Returns true only when every listed offset holds its byte, so a partly written hack counts
     * as not applied. A hack with no rows counts as applied, so apply on it always throws.
     */
    public boolean isApplied() {
        for(int i = 0; i < data.length; i++) {
            if(RomManager.StaticAccess.readByte(data[i][0]) != (data[i][1])) {
                return false;
            }
        }

        return true;
    }

    public void apply() {
        if(isApplied()) {
            throw new IllegalStateException("Hack " + this + " is already applied.");
        }

        for(int i = 0; i < data.length; i++) {
            RomManager.StaticAccess.writeByte(data[i][0], data[i][1]);
        }
    }

    public void unapply() {
        if(!isApplied()) {
            throw new IllegalStateException("Hack " + this + " hasn't been applied.");
        }

        // restoreByte takes only the offset, so the value it puts back comes from RomManager, not
        // from this data.
        for(int i = 0; i < data.length; i++) {
            RomManager.StaticAccess.restoreByte(data[i][0]);
        }
    }

    public Changable getChangable() {
        // The listener methods do nothing, so registering a listener has no effect and the object
        // only supplies a change name.
        return new Changable() {
            @Override
            public void removeChangeListener(ChangeListener listener) {
            }

            @Override
            public String getChangeName() {
                return Hack.this.toString();
            }

            @Override
            public void fireChangeOccurred(Change change) {
            }

            @Override
            public void addChangeListener(ChangeListener listener) {
            }
        };
    }

    @Override
    public String toString() {
        return TextProvider.get(name);
    }
}
