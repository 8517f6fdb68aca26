/*
 * Defines the driver contract for GPIO hardware, in which every channel is addressed by one
 * driver-wide integer, along with the two record types the driver hands out. A chip describes a
 * block of channels by a base number and a count. A chip's exportAll and unexportAll call back
 * into the owning driver's range methods, so a chip object only works through the driver that made
 * it. A channel carries its chip index, its global number, a name and its offset inside the chip,
 * and exposes direction, level and lock operations for subclasses to implement.
 */
package org.galvirio.ccs.drivers.gpio;

import java.util.List;

import org.galvirio.ccs.drivers.commons.DriverException;

public abstract class GPIODriver {

    public abstract List<? extends GPIOChip> enumerateChips() throws DriverException;

    public abstract List<? extends GPIOChannel> enumerateExportedChannels() throws DriverException;

    public abstract GPIOChannel getChannel(int channel) throws DriverException;

    public abstract boolean isExported(int channel);

    public abstract GPIOChannel export(int channel) throws DriverException;

    /**
     * Covers the channels from base up to base + ngpio - 1; for example, base 8 and ngpio 4 gives
     * channels 8, 9, 10 and 11.
     */
    public abstract List<? extends GPIOChannel> exportRange(int base, int ngpio) throws DriverException;

    public abstract void unexport(int channel) throws DriverException;

    public abstract void unexportRange(int base, int ngpio) throws DriverException;

    /**
     * Static nested, so channels can be created without a driver instance; the four fields are
     * fixed at construction, and only the abstract operations touch hardware.
     */
    public abstract static class GPIOChannel {

        public enum Direction {

            IN,
            OUT
        }

        protected final int chip;
        protected final int channel;
        protected final String name;
        protected final int offset;

        public GPIOChannel(int chip, int channel, String name, int offset) {
            this.chip = chip;
            this.channel = channel;
            this.name = name;
            this.offset = offset;
        }

        public abstract Direction getDirection() throws DriverException;

        public abstract void setDirection(Direction dir) throws DriverException;

        public abstract void set() throws DriverException;

        public abstract void clear() throws DriverException;

        public abstract boolean read() throws DriverException;

        //Writes 0 for false, 1 for true
        public abstract void write(boolean value) throws DriverException;

        public abstract void lock() throws DriverException;

        public abstract void unlock() throws DriverException;

        public int getChip() {
            return chip;
        }

        public int getChannel() {
            return channel;
        }

        public String getName() {
            return name;
        }

        public int getOffset() {
            return offset;
        }

        @Override
        public String toString() {
            return "GPIOChannel{" + "channel=" + channel + ", name=" + name
                    + ", chip=" + chip + ", offset=" + offset + '}';
        }
    }

    /**
     * Not static: every chip holds a reference to the driver that created it, which is why
     * exportAll and unexportAll can call that driver's range methods.
     */
    public class GPIOChip {

        private final int base;
        private final int ngpio;
        private final String name;
        private final String label;

        protected GPIOChip(int base, int ngpio, String name, String label) throws DriverException {
            this.base = base;
            this.ngpio = ngpio;
            this.name = name;
            this.label = label;
        }

        public int getBase() {
            return base;
        }

        public int getNgpio() {
            return ngpio;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public List<? extends GPIOChannel> exportAll() throws DriverException {
            return exportRange(base, ngpio);
        }

        public void unexportAll() throws DriverException {
            unexportRange(base, ngpio);
        }

        @Override
        public String toString() {
            return "GPIOChip{" + "base=" + base + ", ngpio=" + ngpio + ", name=" + name + ", label=" + label + '}';
        }

    }

}
