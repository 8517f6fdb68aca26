/*
 * Implements the GPIO driver on top of the native libgpiod library through JNA. The constructor
 * walks every chip and line once, giving each line a driver-wide channel number in discovery order
 * and recording each chip with the number of its first line as its base. Channel objects start
 * without a line handle. Export opens the chip by name, requests the line and stores the handle,
 * and the driver records the channel number in a set; unexport releases and closes the line and
 * removes the number. Direction and level calls on a channel need that handle and throw
 * DriverException without it.
 */
package org.galvirio.ccs.drivers.gpio;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.galvirio.ccs.drivers.commons.DriverException;

public class GPIODriverLibgpiod extends GPIODriver {

    /**
     * Indexed by chip enumeration order; each chip's base is the channel number of its first line.
     */
    private final List<GPIOChipLibgpiod> GPIOChipsByIndex = new ArrayList<>();
    /**
     * Indexed by the global channel number, so position n holds channel n; only the constructor
     * adds to it.
     */
    private final List<GPIOChannelLibgpiod> GPIOChannelsByIndex = new ArrayList<>();
    /**
     * Channel numbers whose line is currently requested; a number is added only after the request
     * succeeds and removed after release.
     */
    private final Set<Integer> GPIOExportedChannels = new HashSet<>();

    /**
     * JNA binding to the native gpiod library, loaded when the interface is first initialised;
     * each PointerType subclass is a distinct opaque handle type, so chip, line and iterator
     * pointers cannot be passed in each other's place.
     */
    private interface gpiod extends Library {

        gpiod INSTANCE = Native.load("gpiod", gpiod.class);

        final class gpiod_chip_ptr extends PointerType {

            public gpiod_chip_ptr() {
            }

        }

        final class gpiod_chip_iter_ptr extends PointerType {

            public gpiod_chip_iter_ptr() {
            }

        }

        final class gpiod_line_ptr extends PointerType {

            public gpiod_line_ptr() {
            }

        }

        final class gpiod_line_iter_ptr extends PointerType {

            public gpiod_line_iter_ptr() {
            }

        }

        /**
         * Field order must match the native request config struct, since JNA lays out the memory
         * in the order getFieldOrder returns.
         */
        class gpiod_line_request_config extends Structure {

            public String consumer;
            public int request_type;
            public int flags;

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("consumer", "request_type", "flags");
            }
        }

        /**
         * ByReference subclass, so JNA passes the structure as a pointer to its memory rather than
         * by value.
         */
        class gpiod_line_request_config_ptr extends gpiod_line_request_config implements Structure.ByReference {

        }

        /**
         * Values returned by gpiod_line_direction and compared against in getDirection.
         */
        int LINE_DIRECTION_INPUT = 1;
        int LINE_DIRECTION_OUTPUT = 2;

        /**
         * Request types placed in the config's request_type field; AS_IS keeps whatever direction
         * the line already has.
         */
        int GPIOD_LINE_REQUEST_DIRECTION_AS_IS = 1;
        int GPIOD_LINE_REQUEST_DIRECTION_INPUT = 2;
        int GPIOD_LINE_REQUEST_DIRECTION_OUTPUT = 3;

        /**
         * Declaring LastErrorException makes JNA check errno after the call and throw that
         * unchecked exception when it is set.
         */
        gpiod_chip_iter_ptr gpiod_chip_iter_new() throws LastErrorException;

        gpiod_chip_ptr gpiod_chip_iter_next(gpiod_chip_iter_ptr chipIter);

        void gpiod_chip_iter_free(gpiod_chip_iter_ptr chipIter);

        gpiod_chip_ptr gpiod_chip_open_by_name(String name);

        String gpiod_chip_name(gpiod_chip_ptr chip);

        String gpiod_chip_label(gpiod_chip_ptr chip);

        int gpiod_chip_num_lines(gpiod_chip_ptr chip);

        gpiod_line_ptr gpiod_chip_get_line(gpiod_chip_ptr chip, int offset);

        gpiod_line_iter_ptr gpiod_line_iter_new(gpiod_chip_ptr chip) throws LastErrorException;

        gpiod_line_ptr gpiod_line_iter_next(gpiod_line_iter_ptr lineIter);

        void gpiod_line_iter_free(gpiod_line_iter_ptr lineIter);

        String gpiod_line_name(gpiod_line_ptr line);

        int gpiod_line_offset(gpiod_line_ptr line);

        int gpiod_line_direction(gpiod_line_ptr line);

        int gpiod_line_request(gpiod_line_ptr line, gpiod_line_request_config_ptr config, int flags) throws LastErrorException;

        void gpiod_line_release(gpiod_line_ptr line);

        int gpiod_line_get_value(gpiod_line_ptr line);

        void gpiod_line_set_value(gpiod_line_ptr line, int value);

        void gpiod_line_close_chip(gpiod_line_ptr line);

    }

    /**
     * Chip and channel numbers run across all chips. With a first chip of 32 lines and a second of
     * 16, the first chip gets base 0 and channels 0 to 31, and the second gets base 32 and
     * channels 32 to 47. Each chip object is added before its lines are counted, so its base is
     * the running channel total at that point. A failure in the native iterator calls leaves as
     * LastErrorException, not DriverException.
     */
    public GPIODriverLibgpiod() throws DriverException {

        int chipNum = 0;
        int channelNum = 0;

        gpiod.gpiod_chip_iter_ptr chipIter = gpiod.INSTANCE.gpiod_chip_iter_new();
        gpiod.gpiod_chip_ptr chip;
        while ((chip = gpiod.INSTANCE.gpiod_chip_iter_next(chipIter)) != null) {
            GPIOChipsByIndex.add(new GPIOChipLibgpiod(chip, channelNum));
            gpiod.gpiod_line_iter_ptr lineIter = gpiod.INSTANCE.gpiod_line_iter_new(chip);
            gpiod.gpiod_line_ptr line;
            while ((line = gpiod.INSTANCE.gpiod_line_iter_next(lineIter)) != null) {
                // The line pointer is used only to read its name and offset; the channel keeps the
                // chip name so that export can reopen the chip later.
                GPIOChannelsByIndex.add(new GPIOChannelLibgpiod(line, chipNum, gpiod.INSTANCE.gpiod_chip_name(chip), channelNum));
                channelNum++;
            }
            chipNum++;
            // Each chip's line iterator is freed before moving to the next chip; the chip iterator
            // is freed once all chips have been seen.
            gpiod.INSTANCE.gpiod_line_iter_free(lineIter);
        }
        gpiod.INSTANCE.gpiod_chip_iter_free(chipIter);
    }

    @Override
    public List<? extends GPIOChip> enumerateChips() throws DriverException {
        // Returns the driver's own list rather than a copy.
        return GPIOChipsByIndex;
    }

    @Override
    public List<? extends GPIOChannel> enumerateExportedChannels() throws DriverException {
        // Looks each recorded number up by index; the result follows the hash set's iteration
        // order, which is not guaranteed to be numeric.
        return GPIOExportedChannels.stream().map(GPIOChannelsByIndex::get).collect(Collectors.toList());
    }

    @Override
    public GPIOChannelLibgpiod getChannel(int channel) throws DriverException {
        // Accepts only 0 to size - 1, the numbers the constructor handed out.
        if (channel < 0 || channel >= GPIOChannelsByIndex.size()) {
            throw new DriverException("Invalid channel " + channel);
        }
        return GPIOChannelsByIndex.get(channel);
    }

    @Override
    public boolean isExported(int channel) {
        return GPIOExportedChannels.contains(channel);
    }

    @Override
    public GPIOChannelLibgpiod export(int channel) throws DriverException {
        GPIOChannelLibgpiod chan = getChannel(channel);
        // The channel is recorded as exported only if the request succeeded; exporting an already
        // exported channel makes no native call and leaves the set unchanged.
        chan.export();
        GPIOExportedChannels.add(channel);
        return chan;
    }

    @Override
    public List<? extends GPIOChannel> exportRange(int base, int ngpio) throws DriverException {
        List<GPIOChannelLibgpiod> result = new ArrayList<>();
        // Already exported channels are returned as they are; a failure partway through throws,
        // leaving the earlier channels of the range exported.
        for (int channel = base; channel < base + ngpio; channel++) {
            if (!isExported(channel)) {
                result.add(export(channel));
            } else {
                result.add(getChannel(channel));
            }
        }
        return result;
    }

    @Override
    public void unexport(int channel) throws DriverException {
        // For a valid channel that was never exported, this changes neither the handle nor the
        // set; an invalid number throws before anything changes.
        getChannel(channel).unexport();
        GPIOExportedChannels.remove(channel);
    }

    @Override
    public void unexportRange(int base, int ngpio) throws DriverException {
        // Only channels in the set are touched, so an unexported or invalid number inside the
        // range is skipped without error.
        for (int channel = base; channel < base + ngpio; channel++) {
            if (isExported(channel)) {
                unexport(channel);
            }
        }
    }

    public static final class GPIOChannelLibgpiod extends GPIOChannel {

        /**
         * Null means the channel is not exported; the constructor's line pointer is not stored
         * here, so every channel starts unexported.
         */
        private gpiod.gpiod_line_ptr line = null;
        private final String chipName;

        private GPIOChannelLibgpiod(gpiod.gpiod_line_ptr line, int chip, String chipName, int channel) {
            super(chip, channel, gpiod.INSTANCE.gpiod_line_name(line), gpiod.INSTANCE.gpiod_line_offset(line));
            this.chipName = chipName;
        }

        /**
         * Guard used by every direction and level operation; it relies on line being cleared
         * whenever the request is dropped.
         */
        private void assertExported() throws DriverException {
            if (line == null) {
                throw new DriverException("Invalid operation on unexported channel");
            }
        }

        private void export() throws DriverException {
            if (line == null) {
                // The chip is opened by name: the iterator returns chips in name order, so the
                // enumeration index need not be the chip's number.
                gpiod.gpiod_chip_ptr chipPtr = gpiod.INSTANCE.gpiod_chip_open_by_name(chipName);
                line = gpiod.INSTANCE.gpiod_chip_get_line(chipPtr, offset);
                gpiod.gpiod_line_request_config_ptr config = new gpiod.gpiod_line_request_config_ptr();
                // The consumer label is the string form of the JNA library proxy.
                config.consumer = gpiod.INSTANCE.toString();
                config.request_type = gpiod.GPIOD_LINE_REQUEST_DIRECTION_AS_IS;
                config.flags = 0;
                try {
                    gpiod.INSTANCE.gpiod_line_request(line, config, 0);
                } catch (LastErrorException e) {
                    // The chip is closed and the handle cleared, so the channel stays unexported.
                    gpiod.INSTANCE.gpiod_line_close_chip(line);
                    line = null;
                    throw new DriverException("Could not request line " + name, e);
                }
            }
        }

        private void unexport() throws DriverException {
            if (line != null) {
                gpiod.INSTANCE.gpiod_line_release(line);
                gpiod.INSTANCE.gpiod_line_close_chip(line);
                line = null;
            }
        }

        @Override
        public Direction getDirection() throws DriverException {
            assertExported();
            // Reads the direction libgpiod reports; any value other than the two known constants
            // is an error.
            int dir = gpiod.INSTANCE.gpiod_line_direction(line);
            switch (dir) {
                case gpiod.LINE_DIRECTION_INPUT:
                    return Direction.IN;
                case gpiod.LINE_DIRECTION_OUTPUT:
                    return Direction.OUT;
                default:
                    throw new DriverException("Invalid direction " + dir);
            }
        }

        @Override
        public void setDirection(Direction dir) throws DriverException {
            assertExported();
            // The line is released first so it can be requested again with the new direction type.
            gpiod.INSTANCE.gpiod_line_release(line);
            gpiod.gpiod_line_request_config_ptr config = new gpiod.gpiod_line_request_config_ptr();
            config.consumer = gpiod.INSTANCE.toString();
            config.flags = 0;
            try {
                switch (dir) {
                    case IN:
                        config.request_type = gpiod.GPIOD_LINE_REQUEST_DIRECTION_INPUT;
                        gpiod.INSTANCE.gpiod_line_request(line, config, 0);
                        break;
                    case OUT:
                        config.request_type = gpiod.GPIOD_LINE_REQUEST_DIRECTION_OUTPUT;
                        gpiod.INSTANCE.gpiod_line_request(line, config, 0);
                        break;
                }
            } catch (LastErrorException e) {
                // The line is already released: the chip is closed and the handle cleared, so
                // reads and writes throw until the channel is exported again.
                gpiod.INSTANCE.gpiod_line_close_chip(line);
                line = null;
                throw new DriverException("Could not request line " + name, e);
            }
        }

        @Override
        public void set() throws DriverException {
            assertExported();
            gpiod.INSTANCE.gpiod_line_set_value(line, 1);
        }

        @Override
        public void clear() throws DriverException {
            assertExported();
            gpiod.INSTANCE.gpiod_line_set_value(line, 0);
        }

        @Override
        public boolean read() throws DriverException {
            assertExported();
            // A negative value is an error; any other value than 1 reads as false.
            int value = gpiod.INSTANCE.gpiod_line_get_value(line);
            if (value < 0) {
                throw new DriverException("Could not read line " + name);
            }
            return value == 1;
        }

        @Override
        public void write(boolean value) throws DriverException {
            assertExported();
            // Maps true to 1 and false to 0, the same values that set and clear write.
            gpiod.INSTANCE.gpiod_line_set_value(line, value ? 1 : 0);
        }

        @Override
        public void lock() throws DriverException {
            //No op for libgpiod
        }

        @Override
        public void unlock() throws DriverException {
            //No op for libgpiod
        }

    }

    public final class GPIOChipLibgpiod extends GPIOChip {

        private GPIOChipLibgpiod(gpiod.gpiod_chip_ptr chip, int base) throws DriverException {
            // Reads the line count, name and label from the native chip once at construction; the
            // chip pointer itself is not kept.
            super(base, gpiod.INSTANCE.gpiod_chip_num_lines(chip), gpiod.INSTANCE.gpiod_chip_name(chip), gpiod.INSTANCE.gpiod_chip_label(chip));
        }

    }

}
