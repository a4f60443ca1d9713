/*
 * Builds and holds the parameter table of one motor: 82 Parameter entries, each keyed by a string
 * resource id or a negative constant and tied to block numbers and slot layouts, plus four Sector
 * lists that name, per data format, which entries belong to each sector and in what order. A
 * constructor or getParameters(true) runs three steps in a fixed order:
 * createAndOrderParametersInPages fills the list page by page, orderParametersInSectors fills the
 * sectors for the current data format, and configureParameters sets each entry's type, blocks,
 * limits and defaults before linking imax, gear ratio and format into other entries. Lookups by
 * resource id or parameter id walk that one shared list and return the live Parameter objects. The
 * dataFormat field and the format entry are synced only through setDataFormatParameterFromMotor
 * and setDataFormatFromParameter, and changing the format does not rebuild the sectors by itself.
 */
package com.zalrovex.smartmotorapp.models;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.DataType;
import com.zalrovex.smartmotorapp.enums.MotorType;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Block numbers set in configureParameters fall into four ranges that match the sectors, and each
 * _default entry sits exactly 32 blocks after its setting in the same slots, e.g. speed2 at block
 * 69 slots 0 and 1 and speed2_default at block 101 slots 0 and 1.
 */
public class Motor {

    /**
     * Slot codes passed to Block: each of a Block's four slots gets one code saying which byte of
     * this parameter it holds. LOW_BYTE and HIGH_BYTE place a two-byte field in two slots of a
     * shared block, as speed1 uses slots 2 and 3 of block 68 while pin uses slots 0 and 1; a
     * one-byte field such as eco uses LOW_BYTE alone.
     */
    public static final int LOW_BYTE = 0;
    public static final int HIGH_BYTE = 1;
    /**
     * The four WORD codes are always passed together, in this order, filling all four slots, so an
     * entry using them owns its whole block; log1 to log4, both hour counters, format, matno,
     * ratio, accel and decel time and all five checksums are laid out that way.
     */
    public static final int LOW_BYTE_WORD1 = 5;
    public static final int HIGH_BYTE_WORD1 = 6;
    public static final int LOW_BYTE_WORD2 = 7;
    public static final int HIGH_BYTE_WORD2 = 8;
    /**
     * Marks a slot this parameter does not use; -1 stays apart from the slot codes 0, 1 and 5 to 8
     * and from the running positions 1 to 24 that string entries pass instead.
     */
    public static final int UNUSED = -1;

    /**
     * Keys for the five checksum entries, used as an entry's name id and in sector lists where a
     * string resource id would go; being negative they cannot equal an Android-generated R.string
     * id, so the configureParameters switch can mix both kinds of case label. CHECKSUM1 to
     * CHECKSUM5 map to blocks 27, 47, 79, 111 and 48.
     */
    public static final int CHECKSUM1 = -2;
    public static final int CHECKSUM2 = -3;
    public static final int CHECKSUM3 = -4;
    public static final int CHECKSUM4 = -5;
    public static final int CHECKSUM5 = -6;

    /**
     * Keys for filler entries that claim the slots of a block that no real field takes; with them,
     * each block listed in a sector has all four slots claimed, e.g. in format 3 block 78 holds
     * oscillation damping influence in slots 0 and 1, mechanically connected in slot 2 and
     * EMPTYFF4 in slot 3. The -11 to -15 range keeps them apart from UNUSED and the checksum keys.
     */
    public static final int EMPTYFF2 = -11;
    public static final int EMPTYFF3 = -12;
    public static final int EMPTYFF4 = -13;
    public static final int EMPTYFF5 = -14;
    public static final int EMPTYFF6 = -15;

    /**
     * Every constructor replaces this null; configureParameters picks motor-dependent defaults
     * only for unknown, msemaxx063_42 and msemaxx080_42.
     */
    private MotorType motorType = null;
    /**
     * Selects the sector layout in orderParametersInSectors: 1 and 3 have layouts, while any other
     * value, including this initial 0, leaves all four sectors empty.
     */
    private int dataFormat = 0;

    /**
     * The one list every lookup searches; getParameters(true) swaps in a new list, so Parameter
     * references taken before a renew no longer belong to it.
     */
    private ArrayList<Parameter> parameters = new ArrayList<>();
    /**
     * These initial sectors are replaced by fresh ones whenever the list is built, which the first
     * two constructors always trigger, and the copy constructor replaces them with copies.
     */
    private Sector sector0 = new Sector(0);
    private Sector sector1 = new Sector(1);
    private Sector sector2 = new Sector(2);
    private Sector sector3 = new Sector(3);

    /**
     * Starts with the unknown type, which gets the same motor-dependent defaults as msemaxx063_42;
     * the getParameters call builds the whole table at once because the list is still empty.
     */
    public Motor(int motorDataFormat) {
        this.motorType = MotorType.unknown;
        this.dataFormat = motorDataFormat;
        this.getParameters();
    }

    /**
     * motorType is read inside configureParameters, so it has to be assigned before getParameters
     * runs; a type other than the three handled there leaves vmin boost, imax motor and imax
     * without a default from this class.
     */
    public Motor(MotorType motorType, int motorDataFormat) {
        this.motorType = motorType;
        this.dataFormat = motorDataFormat;
        this.getParameters();
    }

    /**
     * Copies type and format, then adds the source's Parameter objects by reference, so both
     * motors share the same entries and a value set through one shows in the other. The sectors
     * come through Sector's copy constructor rather than being rebuilt, and no build step runs
     * because the list is non-empty after addAll.
     */
    public Motor(Motor motor) {
        this.motorType = motor.getMotorType();
        this.dataFormat = motor.getMotorDataFormat();
        this.parameters.addAll(motor.getParameters());
        this.sector0 = new Sector(motor.getSector0());
        this.sector1 = new Sector(motor.getSector1());
        this.sector2 = new Sector(motor.getSector2());
        this.sector3 = new Sector(motor.getSector3());
    }

    public MotorType getMotorType() {
        return this.motorType;
    }

    public int getMotorDataFormat() {
        return this.dataFormat;
    }

    /**
     * Changes only the field: the sector lists keep the old layout and the format entry keeps its
     * old value until orderParametersInSectors, getParameters(true) or
     * setDataFormatParameterFromMotor is called.
     */
    public void setMotorDataFormat(int motorDataFormat) {
        this.dataFormat = motorDataFormat;

    }
    /**
     * Builds the table only when the list is empty and otherwise returns the existing one
     * untouched.
     */
    public ArrayList<Parameter> getParameters() {
        return getParameters(false);
    }

    /**
     * Rebuilds on an empty list or when renew is true, discarding all current values, sectors and
     * settings made by earlier calls such as setRatioForSpeed. The steps must run in this order:
     * configureParameters needs the full list and ends by looking entries up through
     * getParameterByResId, which calls back here; since the list is non-empty by then, that call
     * returns at once instead of recursing.
     */
    public ArrayList<Parameter> getParameters(boolean renew) {
        if(this.parameters.size() == 0 || renew) {
            this.parameters = new ArrayList<>();

            // New Sector objects here mean a renew leaves no reference to the previous sectors in
            // this motor; orderParametersInSectors clears them again before filling.
            this.sector0 = new Sector(0);
            this.sector1 = new Sector(1);
            this.sector2 = new Sector(2);
            this.sector3 = new Sector(3);

            this.createAndOrderParametersInPages();
            // Reads the current dataFormat, so a format changed through setMotorDataFormat takes
            // effect at this point.
            this.orderParametersInSectors(this.getMotorDataFormat());
            this.configureParameters();
        }
        // Returns the live list, not a copy; callers that add or remove entries change what every
        // lookup sees.
        return this.parameters;
    }

    /**
     * Each sector getter returns the current Sector object, which a rebuild in getParameters
     * replaces with a new one.
     */
    public Sector getSector0() { return this.sector0; }
    public Sector getSector1() {
        return this.sector1;
    }

    public Sector getSector2() {
        return this.sector2;
    }

    public Sector getSector3() {
        return this.sector3;
    }

    /**
     * Adds 82 entries: 23 on page 0, 13 each on pages 1 and 2, 23 on page 3, then the ten
     * negative-key entries through the one-argument constructor. Page 3 mirrors page 0 entry by
     * entry with the _default ids, except that pin_default is its second entry and it has no title
     * entry.
     */
    private void createAndOrderParametersInPages() {

        // The array order sets each entry's page index and its place in the list; every entry
        // after desc_experttitle here is marked expert in configureParameters and none before it
        // is.
        int[] paramsPage0 = new int[]{
                R.string.desc_paramname,
                R.string.desc_speed1,
                R.string.desc_speed2,
                R.string.desc_speed3,
                R.string.desc_speed4,
                R.string.desc_speed5,
                R.string.desc_accel_time,
                R.string.desc_decel_time,
                R.string.desc_eco,
                R.string.desc_experttitle,
                R.string.desc_vmin_boost,
                R.string.desc_switch_frequ,
                R.string.desc_imax_motor,
                R.string.desc_mechanically_connected,
                R.string.desc_motor_overload,
                R.string.desc_initial_motor_overload,
                R.string.desc_treshold_motorbrake,
                R.string.desc_value_brake_resistor,
                R.string.desc_power_brake_resistor,
                R.string.desc_heatcapacity_brake_resistor,
                R.string.desc_reduc_brakechopper_threshold,
                R.string.desc_oscillation_damping_influence,
                R.string.desc_filtertime_oscillation_damping
        };

        // The second argument is the page and the third the entry's index in this array, e.g.
        // desc_eco gets page 0, index 8.
        for (int index = 0; index < paramsPage0.length; index++) {
            Parameter parameter = new Parameter(paramsPage0[index], 0, index);
            this.parameters.add(parameter);
        }

        // Page 1 mixes the pin fields, log and diagnosis values and hour counters with three group
        // titles; pin and pin_new share slots 0 and 1 of block 68 in configureParameters.
        int[] paramsPage1 = new int[]{
                R.string.desc_pin,
                R.string.desc_pin_new,
                R.string.desc_logtitle,
                R.string.desc_log1,
                R.string.desc_log2,
                R.string.desc_log3,
                R.string.desc_log4,
                R.string.desc_diagtitle,
                R.string.desc_diagnosis1,
                R.string.desc_diagnosis2,
                R.string.desc_hrstitle,
                R.string.desc_op_hrs,
                R.string.desc_net_hrs
        };

        // desc_log1, for instance, becomes page 1, index 3, after pin, pin_new and logtitle.
        for (int index = 0; index < paramsPage1.length; index++) {
            Parameter parameter = new Parameter(paramsPage1[index], 1, index);
            this.parameters.add(parameter);
        }

        // Page 2 holds device data in blocks 0 to 47; configureParameters makes none of these
        // entries editable.
        int[] paramsPage2 = new int[]{
                R.string.desc_format,
                R.string.desc_matno,
                R.string.desc_devtype,
                R.string.desc_firmware,
                R.string.desc_hardware,
                R.string.desc_motor,
                R.string.desc_gearbox,
                R.string.desc_ratio,
                R.string.desc_brake,
                R.string.desc_serialnum,
                R.string.desc_imax,
                R.string.desc_direction,
                R.string.desc_break_resistor
        };

        // desc_imax, for instance, ends up at page 2, index 10.
        for (int index = 0; index < paramsPage2.length; index++) {
            Parameter parameter = new Parameter(paramsPage2[index], 2, index);
            this.parameters.add(parameter);
        }

        // Default entries; configureParameters gives each a block 32 above its page 0 partner and
        // hides it.
        int[] paramsPage3 = new int[]{
                R.string.desc_paramname_default,
                R.string.desc_pin_default,
                R.string.desc_speed1_default,
                R.string.desc_speed2_default,
                R.string.desc_speed3_default,
                R.string.desc_speed4_default,
                R.string.desc_speed5_default,
                R.string.desc_accel_time_default,
                R.string.desc_decel_time_default,
                R.string.desc_eco_default,
                R.string.desc_vmin_boost_default,
                R.string.desc_switch_frequ_default,
                R.string.desc_imax_motor_default,
                R.string.desc_mechanically_connected_default,
                R.string.desc_motor_overload_default,
                R.string.desc_initial_motor_overload_default,
                R.string.desc_treshold_motorbrake_default,
                R.string.desc_value_brake_resistor_default,
                R.string.desc_power_brake_resistor_default,
                R.string.desc_heatcapacity_brake_resistor_default,
                R.string.desc_reduc_brakechopper_threshold_default,
                R.string.desc_oscillation_damping_influence_default,
                R.string.desc_filtertime_oscillation_damping_default
        };

        // These take page 3, so desc_pin_default is page 3, index 1.
        for (int index = 0; index < paramsPage3.length; index++) {
            Parameter parameter = new Parameter(paramsPage3[index], 3, index);
            this.parameters.add(parameter);
        }

        // All ten checksum and filler entries are added whatever the format, although each layout
        // lists only some of them: format 3 uses CHECKSUM1, 3, 4 and 5 with EMPTYFF4 to 6, and
        // format 1 uses CHECKSUM1 to 4 with EMPTYFF2 and 3.
        this.parameters.add(new Parameter(CHECKSUM1));
        this.parameters.add(new Parameter(CHECKSUM2));
        this.parameters.add(new Parameter(CHECKSUM3));
        this.parameters.add(new Parameter(CHECKSUM4));
        this.parameters.add(new Parameter(CHECKSUM5));
        this.parameters.add(new Parameter(EMPTYFF2));
        this.parameters.add(new Parameter(EMPTYFF3));
        this.parameters.add(new Parameter(EMPTYFF4));
        this.parameters.add(new Parameter(EMPTYFF5));
        this.parameters.add(new Parameter(EMPTYFF6));


    }

    /**
     * Each sector lists its entries in rising block number and, inside a block, in slot order,
     * ending with the block that holds the sector's checksum. In format 3, sector 0 spans blocks 0
     * to 27, sector 1 blocks 32 to 48, sector 2 blocks 64 to 79 and sector 3 blocks 96 to 111.
     * When adding an entry, look up its block and slots in configureParameters and insert it at
     * the matching place.
     */
    public void orderParametersInSectors(int dataFormat) {

        // Clearing first lets this method run again on the same sectors, e.g. after a format
        // change, without appending to an older layout.
        this.sector0.clearResIdList();
        this.sector1.clearResIdList();
        this.sector2.clearResIdList();
        this.sector3.clearResIdList();

        // Only formats 3 and 1 have layouts; they share sector 0 and differ only in the tails of
        // sectors 1 to 3.
        switch (dataFormat) {
            // Format 3 gives the sectors 12, 12, 25 and 25 entries.
            case 3:
                this.sector0.addParameterResIdAtIndex(0, R.string.desc_format);
                this.sector0.addParameterResIdAtIndex(1, R.string.desc_matno);
                this.sector0.addParameterResIdAtIndex(2, R.string.desc_hardware);
                this.sector0.addParameterResIdAtIndex(3, R.string.desc_motor);
                this.sector0.addParameterResIdAtIndex(4, R.string.desc_gearbox);
                this.sector0.addParameterResIdAtIndex(5, R.string.desc_brake);
                this.sector0.addParameterResIdAtIndex(6, R.string.desc_serialnum);
                this.sector0.addParameterResIdAtIndex(7, R.string.desc_ratio);
                this.sector0.addParameterResIdAtIndex(8, R.string.desc_direction);
                this.sector0.addParameterResIdAtIndex(9, R.string.desc_break_resistor);
                this.sector0.addParameterResIdAtIndex(10, R.string.desc_imax);
                this.sector0.addParameterResIdAtIndex(11, CHECKSUM1);

                // In format 3 sector 1 goes past devtype with the two diagnosis bytes and
                // EMPTYFF6, which together fill block 47, and ends with CHECKSUM5 in block 48.
                this.sector1.addParameterResIdAtIndex(0, R.string.desc_log1);
                this.sector1.addParameterResIdAtIndex(1, R.string.desc_log2);
                this.sector1.addParameterResIdAtIndex(2, R.string.desc_log3);
                this.sector1.addParameterResIdAtIndex(3, R.string.desc_log4);
                this.sector1.addParameterResIdAtIndex(4, R.string.desc_op_hrs);
                this.sector1.addParameterResIdAtIndex(5, R.string.desc_net_hrs);
                this.sector1.addParameterResIdAtIndex(6, R.string.desc_firmware);
                this.sector1.addParameterResIdAtIndex(7, R.string.desc_devtype);
                this.sector1.addParameterResIdAtIndex(8, R.string.desc_diagnosis1);
                this.sector1.addParameterResIdAtIndex(9, R.string.desc_diagnosis2);
                this.sector1.addParameterResIdAtIndex(10, EMPTYFF6);
                this.sector1.addParameterResIdAtIndex(11, CHECKSUM5);

                // Sector 2 lists the editable settings in block and slot order, not page order:
                // eco, switch frequency, brake chopper threshold reduction and filter time are its
                // entries 9 to 12 because they take slots 0 to 3 of block 73.
                this.sector2.addParameterResIdAtIndex(0, R.string.desc_paramname);
                this.sector2.addParameterResIdAtIndex(1, R.string.desc_pin);
                this.sector2.addParameterResIdAtIndex(2, R.string.desc_speed1);
                this.sector2.addParameterResIdAtIndex(3, R.string.desc_speed2);
                this.sector2.addParameterResIdAtIndex(4, R.string.desc_speed3);
                this.sector2.addParameterResIdAtIndex(5, R.string.desc_speed4);
                this.sector2.addParameterResIdAtIndex(6, R.string.desc_speed5);
                this.sector2.addParameterResIdAtIndex(7, R.string.desc_accel_time);
                this.sector2.addParameterResIdAtIndex(8, R.string.desc_decel_time);
                this.sector2.addParameterResIdAtIndex(9, R.string.desc_eco);
                this.sector2.addParameterResIdAtIndex(10, R.string.desc_switch_frequ);
                this.sector2.addParameterResIdAtIndex(11, R.string.desc_reduc_brakechopper_threshold);
                this.sector2.addParameterResIdAtIndex(12, R.string.desc_filtertime_oscillation_damping);
                this.sector2.addParameterResIdAtIndex(13, R.string.desc_imax_motor);
                this.sector2.addParameterResIdAtIndex(14, R.string.desc_motor_overload);
                this.sector2.addParameterResIdAtIndex(15, R.string.desc_initial_motor_overload);
                this.sector2.addParameterResIdAtIndex(16, R.string.desc_treshold_motorbrake);
                this.sector2.addParameterResIdAtIndex(17, R.string.desc_value_brake_resistor);
                this.sector2.addParameterResIdAtIndex(18, R.string.desc_power_brake_resistor);
                this.sector2.addParameterResIdAtIndex(19, R.string.desc_heatcapacity_brake_resistor);
                // vmin_boost comes after heat capacity here although it is page 0, index 10,
                // because it takes slots 2 and 3 of block 77 while heat capacity takes slots 0 and
                // 1.
                this.sector2.addParameterResIdAtIndex(20, R.string.desc_vmin_boost);
                this.sector2.addParameterResIdAtIndex(21, R.string.desc_oscillation_damping_influence);
                // Mechanically connected takes only slot 2 of block 78, so EMPTYFF4 claims slot 3
                // before the checksum in block 79.
                this.sector2.addParameterResIdAtIndex(22, R.string.desc_mechanically_connected);
                this.sector2.addParameterResIdAtIndex(23, EMPTYFF4);
                this.sector2.addParameterResIdAtIndex(24, CHECKSUM3);

                // Sector 3 repeats sector 2 entry for entry with the _default ids, whose blocks
                // are 32 higher, e.g. 96 to 99 for the name instead of 64 to 67.
                this.sector3.addParameterResIdAtIndex(0, R.string.desc_paramname_default);
                this.sector3.addParameterResIdAtIndex(1, R.string.desc_pin_default);
                this.sector3.addParameterResIdAtIndex(2, R.string.desc_speed1_default);
                this.sector3.addParameterResIdAtIndex(3, R.string.desc_speed2_default);
                this.sector3.addParameterResIdAtIndex(4, R.string.desc_speed3_default);
                this.sector3.addParameterResIdAtIndex(5, R.string.desc_speed4_default);
                this.sector3.addParameterResIdAtIndex(6, R.string.desc_speed5_default);
                this.sector3.addParameterResIdAtIndex(7, R.string.desc_accel_time_default);
                this.sector3.addParameterResIdAtIndex(8, R.string.desc_decel_time_default);
                this.sector3.addParameterResIdAtIndex(9, R.string.desc_eco_default);
                this.sector3.addParameterResIdAtIndex(10, R.string.desc_switch_frequ_default);
                this.sector3.addParameterResIdAtIndex(11, R.string.desc_reduc_brakechopper_threshold_default);
                this.sector3.addParameterResIdAtIndex(12, R.string.desc_filtertime_oscillation_damping_default);
                this.sector3.addParameterResIdAtIndex(13, R.string.desc_imax_motor_default);
                this.sector3.addParameterResIdAtIndex(14, R.string.desc_motor_overload_default);
                this.sector3.addParameterResIdAtIndex(15, R.string.desc_initial_motor_overload_default);
                this.sector3.addParameterResIdAtIndex(16, R.string.desc_treshold_motorbrake_default);
                this.sector3.addParameterResIdAtIndex(17, R.string.desc_value_brake_resistor_default);
                this.sector3.addParameterResIdAtIndex(18, R.string.desc_power_brake_resistor_default);
                this.sector3.addParameterResIdAtIndex(19, R.string.desc_heatcapacity_brake_resistor_default);
                this.sector3.addParameterResIdAtIndex(20, R.string.desc_vmin_boost_default);
                this.sector3.addParameterResIdAtIndex(21, R.string.desc_oscillation_damping_influence_default);
                this.sector3.addParameterResIdAtIndex(22, R.string.desc_mechanically_connected_default);
                this.sector3.addParameterResIdAtIndex(23, EMPTYFF5);
                this.sector3.addParameterResIdAtIndex(24, CHECKSUM4);
                break;
            // Format 1 has the same sector 0 as format 3 but no diagnosis bytes and no
            // mechanically connected entry, so sector 1 ends at devtype with CHECKSUM2, and sector
            // 2 ends with EMPTYFF2 claiming both free slots of block 78; the sector sizes are 12,
            // 9, 24 and 24.
            case 1:
                this.sector0.addParameterResIdAtIndex(0, R.string.desc_format);
                this.sector0.addParameterResIdAtIndex(1, R.string.desc_matno);
                this.sector0.addParameterResIdAtIndex(2, R.string.desc_hardware);
                this.sector0.addParameterResIdAtIndex(3, R.string.desc_motor);
                this.sector0.addParameterResIdAtIndex(4, R.string.desc_gearbox);
                this.sector0.addParameterResIdAtIndex(5, R.string.desc_brake);
                this.sector0.addParameterResIdAtIndex(6, R.string.desc_serialnum);
                this.sector0.addParameterResIdAtIndex(7, R.string.desc_ratio);
                this.sector0.addParameterResIdAtIndex(8, R.string.desc_direction);
                this.sector0.addParameterResIdAtIndex(9, R.string.desc_break_resistor);
                this.sector0.addParameterResIdAtIndex(10, R.string.desc_imax);
                this.sector0.addParameterResIdAtIndex(11, CHECKSUM1);

                this.sector1.addParameterResIdAtIndex(0, R.string.desc_log1);
                this.sector1.addParameterResIdAtIndex(1, R.string.desc_log2);
                this.sector1.addParameterResIdAtIndex(2, R.string.desc_log3);
                this.sector1.addParameterResIdAtIndex(3, R.string.desc_log4);
                this.sector1.addParameterResIdAtIndex(4, R.string.desc_op_hrs);
                this.sector1.addParameterResIdAtIndex(5, R.string.desc_net_hrs);
                this.sector1.addParameterResIdAtIndex(6, R.string.desc_firmware);
                this.sector1.addParameterResIdAtIndex(7, R.string.desc_devtype);
                // CHECKSUM2 claims all of block 47, the block that format 3 gives to the diagnosis
                // bytes and EMPTYFF6.
                this.sector1.addParameterResIdAtIndex(8, CHECKSUM2);

                this.sector2.addParameterResIdAtIndex(0, R.string.desc_paramname);
                this.sector2.addParameterResIdAtIndex(1, R.string.desc_pin);
                this.sector2.addParameterResIdAtIndex(2, R.string.desc_speed1);
                this.sector2.addParameterResIdAtIndex(3, R.string.desc_speed2);
                this.sector2.addParameterResIdAtIndex(4, R.string.desc_speed3);
                this.sector2.addParameterResIdAtIndex(5, R.string.desc_speed4);
                this.sector2.addParameterResIdAtIndex(6, R.string.desc_speed5);
                this.sector2.addParameterResIdAtIndex(7, R.string.desc_accel_time);
                this.sector2.addParameterResIdAtIndex(8, R.string.desc_decel_time);
                this.sector2.addParameterResIdAtIndex(9, R.string.desc_eco);
                this.sector2.addParameterResIdAtIndex(10, R.string.desc_switch_frequ);
                this.sector2.addParameterResIdAtIndex(11, R.string.desc_reduc_brakechopper_threshold);
                this.sector2.addParameterResIdAtIndex(12, R.string.desc_filtertime_oscillation_damping);
                this.sector2.addParameterResIdAtIndex(13, R.string.desc_imax_motor);
                this.sector2.addParameterResIdAtIndex(14, R.string.desc_motor_overload);
                this.sector2.addParameterResIdAtIndex(15, R.string.desc_initial_motor_overload);
                this.sector2.addParameterResIdAtIndex(16, R.string.desc_treshold_motorbrake);
                this.sector2.addParameterResIdAtIndex(17, R.string.desc_value_brake_resistor);
                this.sector2.addParameterResIdAtIndex(18, R.string.desc_power_brake_resistor);
                this.sector2.addParameterResIdAtIndex(19, R.string.desc_heatcapacity_brake_resistor);
                this.sector2.addParameterResIdAtIndex(20, R.string.desc_vmin_boost);
                this.sector2.addParameterResIdAtIndex(21, R.string.desc_oscillation_damping_influence);
                // With no mechanically connected entry, EMPTYFF2 takes slots 2 and 3 of block 78.
                this.sector2.addParameterResIdAtIndex(22, EMPTYFF2);
                this.sector2.addParameterResIdAtIndex(23, CHECKSUM3);

                this.sector3.addParameterResIdAtIndex(0, R.string.desc_paramname_default);
                this.sector3.addParameterResIdAtIndex(1, R.string.desc_pin_default);
                this.sector3.addParameterResIdAtIndex(2, R.string.desc_speed1_default);
                this.sector3.addParameterResIdAtIndex(3, R.string.desc_speed2_default);
                this.sector3.addParameterResIdAtIndex(4, R.string.desc_speed3_default);
                this.sector3.addParameterResIdAtIndex(5, R.string.desc_speed4_default);
                this.sector3.addParameterResIdAtIndex(6, R.string.desc_speed5_default);
                this.sector3.addParameterResIdAtIndex(7, R.string.desc_accel_time_default);
                this.sector3.addParameterResIdAtIndex(8, R.string.desc_decel_time_default);
                this.sector3.addParameterResIdAtIndex(9, R.string.desc_eco_default);
                this.sector3.addParameterResIdAtIndex(10, R.string.desc_switch_frequ_default);
                this.sector3.addParameterResIdAtIndex(11, R.string.desc_reduc_brakechopper_threshold_default);
                this.sector3.addParameterResIdAtIndex(12, R.string.desc_filtertime_oscillation_damping_default);
                this.sector3.addParameterResIdAtIndex(13, R.string.desc_imax_motor_default);
                this.sector3.addParameterResIdAtIndex(14, R.string.desc_motor_overload_default);
                this.sector3.addParameterResIdAtIndex(15, R.string.desc_initial_motor_overload_default);
                this.sector3.addParameterResIdAtIndex(16, R.string.desc_treshold_motorbrake_default);
                this.sector3.addParameterResIdAtIndex(17, R.string.desc_value_brake_resistor_default);
                this.sector3.addParameterResIdAtIndex(18, R.string.desc_power_brake_resistor_default);
                this.sector3.addParameterResIdAtIndex(19, R.string.desc_heatcapacity_brake_resistor_default);
                this.sector3.addParameterResIdAtIndex(20, R.string.desc_vmin_boost_default);
                this.sector3.addParameterResIdAtIndex(21, R.string.desc_oscillation_damping_influence_default);
                // EMPTYFF3 does the same for block 110 in the default sector.
                this.sector3.addParameterResIdAtIndex(22, EMPTYFF3);
                this.sector3.addParameterResIdAtIndex(23, CHECKSUM4);
                break;

            // Any other format leaves every sector empty after the clears above, so
            // getParameterResIdsForCheckSum returns empty lists for it.
            default:
                break;
        }
    }

    /* ************************************************************************/
    /* CONFIGURE the contents of the parameters                                    */
    /* ************************************************************************/
    private void configureParameters() {

        // Gives each entry its settings by matching its key: editable settings get ids, limits and
        // defaults, _default twins get a type and the same slots 32 blocks higher and are hidden,
        // and device, log and checksum entries get little more than their blocks. An entry can
        // hold several Blocks, as string fields span four to six consecutive blocks with running
        // positions up to 24.
        Iterator<Parameter> parameterIterator = this.parameters.iterator();

        while (parameterIterator.hasNext()) {
            Parameter parameter = parameterIterator.next();

            // Each key occurs once in the list, so each case runs once per build; a key with no
            // case keeps Parameter's own initial settings.
            switch (parameter.getResIdName()) {
                case R.string.desc_paramname:
                    parameter.setParameterId(1);
                    parameter.SetResIdExplain(R.string.explain_paramname);
                    parameter.setDataType(DataType.string);
                    // The name spans blocks 64 to 67, four positions each, giving positions 1 to
                    // 16, the same bounds as the min and max set below.
                    parameter.addBlock(new Block(64, 1, 2, 3, 4));
                    parameter.addBlock(new Block(65, 5, 6, 7, 8));
                    parameter.addBlock(new Block(66, 9, 10, 11, 12));
                    parameter.addBlock(new Block(67, 13, 14, 15, 16));
                    parameter.setEditable(true);
                    parameter.setMinValue(1);
                    parameter.setMaxValue(16);
                    parameter.setDefaultValue("");
                    break;

                // Default twins set no parameter id and no editable flag here; only their type,
                // blocks and hidden state are set.
                case R.string.desc_paramname_default:
                    parameter.setDataType(DataType.string);
                    parameter.addBlock(new Block(96, 1, 2, 3, 4));
                    parameter.addBlock(new Block(97, 5, 6, 7, 8));
                    parameter.addBlock(new Block(98, 9, 10, 11, 12));
                    parameter.addBlock(new Block(99, 13, 14, 15, 16));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_speed1:
                    parameter.setParameterId(2);
                    parameter.setDataType(DataType.signedDeci);
                    // Speed1 takes slots 2 and 3 of block 68, after the pin's slots 0 and 1;
                    // speeds 2 to 5 pair up in blocks 69 and 70.
                    parameter.addBlock(new Block(68, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setEditable(true);
                    parameter.setResIdUnit(R.string.unit_rperminute);
                    parameter.setMinValue(-26000);
                    parameter.setMaxValue(26000);
                    // The two intervals lie inside the -26000 to 26000 bounds and cover no value
                    // strictly between -5000 and 5000.
                    parameter.addInterval(-26000, -5000);
                    parameter.addInterval(5000, 26000);
                    parameter.setNormTo(10);
                    parameter.setDefaultValue(15000);
                    break;

                case R.string.desc_speed1_default:
                    parameter.setDataType(DataType.signedDeci);
                    parameter.addBlock(new Block(100, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_speed2:
                    parameter.setParameterId(3);
                    parameter.setDataType(DataType.signedDeci);
                    parameter.addBlock(new Block(69, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(true);
                    parameter.setResIdUnit(R.string.unit_rperminute);
                    parameter.setMinValue(-26000);
                    parameter.setMaxValue(26000);
                    parameter.addInterval(-26000, -5000);
                    parameter.addInterval(5000, 26000);
                    parameter.setNormTo(10);
                    parameter.setDefaultValue(15000);
                    break;

                case R.string.desc_speed2_default:
                    parameter.setDataType(DataType.signedDeci);
                    parameter.addBlock(new Block(101, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_speed3:
                    parameter.setParameterId(4);
                    parameter.setDataType(DataType.signedDeci);
                    parameter.addBlock(new Block(69, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setEditable(true);
                    parameter.setResIdUnit(R.string.unit_rperminute);
                    parameter.setMinValue(-26000);
                    parameter.setMaxValue(26000);
                    parameter.addInterval(-26000, -5000);
                    parameter.addInterval(5000, 26000);
                    parameter.setNormTo(10);
                    parameter.setDefaultValue(15000);
                    break;

                case R.string.desc_speed3_default:
                    parameter.setDataType(DataType.signedDeci);
                    parameter.addBlock(new Block(101, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_speed4:
                    parameter.setParameterId(5);
                    parameter.setDataType(DataType.signedDeci);
                    parameter.addBlock(new Block(70, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(true);
                    parameter.setResIdUnit(R.string.unit_rperminute);
                    parameter.setMinValue(-26000);
                    parameter.setMaxValue(26000);
                    parameter.addInterval(-26000, -5000);
                    parameter.addInterval(5000, 26000);
                    parameter.setNormTo(10);
                    // Speed4's default 5000 is the lowest value of the upper interval, and
                    // speed5's default 26000 below is the max.
                    parameter.setDefaultValue(5000);
                    break;

                case R.string.desc_speed4_default:
                    parameter.setDataType(DataType.signedDeci);
                    parameter.addBlock(new Block(102, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_speed5:
                    parameter.setParameterId(6);
                    parameter.setDataType(DataType.signedDeci);
                    parameter.addBlock(new Block(70, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setEditable(true);
                    parameter.setResIdUnit(R.string.unit_rperminute);
                    parameter.setMinValue(-26000);
                    parameter.setMaxValue(26000);
                    parameter.addInterval(-26000, -5000);
                    parameter.addInterval(5000, 26000);
                    parameter.setNormTo(10);
                    parameter.setDefaultValue(26000);
                    break;

                case R.string.desc_speed5_default:
                    parameter.setDataType(DataType.signedDeci);
                    parameter.addBlock(new Block(102, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_accel_time:
                    parameter.setParameterId(7);
                    parameter.SetResIdExplain(R.string.explain_accel_time);
                    parameter.setDataType(DataType.unsignedDeci);
                    // Accel time takes all of block 71; decel time below uses block 72 the same
                    // way, with the same limits.
                    parameter.addBlock(new Block(71, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setEditable(true);
                    parameter.setResIdUnit(R.string.unit_seconds);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(20000);
                    parameter.setNormTo(1000);
                    parameter.setDefaultValue(1000);
                    break;

                case R.string.desc_accel_time_default:
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(103, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_decel_time:
                    parameter.setParameterId(8);
                    parameter.SetResIdExplain(R.string.explain_decel_time);
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(72, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setEditable(true);
                    parameter.setResIdUnit(R.string.unit_seconds);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(20000);
                    parameter.setNormTo(1000);
                    parameter.setDefaultValue(1000);
                    break;

                case R.string.desc_decel_time_default:
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(104, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_eco:
                    parameter.setParameterId(9);
                    parameter.SetResIdExplain(R.string.explain_eco);
                    parameter.setDataType(DataType.choice);
                    // Eco, switch frequency, brake chopper threshold reduction and oscillation
                    // damping filter time each own one slot of block 73, slots 0 to 3 in turn,
                    // which is why each uses LOW_BYTE alone.
                    parameter.addBlock(new Block(73, LOW_BYTE, UNUSED, UNUSED, UNUSED));
                    parameter.setEditable(true);
                    parameter.addChoiceValue(4, R.string.val_off);
                    parameter.addChoiceValue(11, R.string.val_on);
                    // The default 4 matches the value given to val_off above.
                    parameter.setDefaultValue(4);
                    break;

                case R.string.desc_eco_default:
                    // The twin holds the same byte as a plain unsignedInt rather than a choice, as
                    // do the switch frequency and mechanically connected twins.
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(105, LOW_BYTE, UNUSED, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_vmin_boost:
                    parameter.setParameterId(10);
                    parameter.SetResIdExplain(R.string.explain_vmin_boost);
                    parameter.setDataType(DataType.unsignedDeci);
                    // Vmin boost takes slots 2 and 3 of block 77, sharing it with heat capacity in
                    // slots 0 and 1.
                    parameter.addBlock(new Block(77, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_percent);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(1000);
                    parameter.setNormTo(10);
                    // Unknown type and msemaxx063_42 share the default 30 and msemaxx080_42 gets
                    // 25; for any other type both ifs set nothing.
                    if (this.motorType == MotorType.unknown || this.motorType == MotorType.msemaxx063_42) {
                        parameter.setDefaultValue(30);
                    }
                    if (this.motorType == MotorType.msemaxx080_42) {
                        parameter.setDefaultValue(25);
                    }
                    break;

                case R.string.desc_vmin_boost_default:
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(109, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_reduc_brakechopper_threshold:
                    parameter.setParameterId(19);
                    parameter.SetResIdExplain(R.string.explain_reduc_brakechopper_threshold);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(73, UNUSED, UNUSED, LOW_BYTE, UNUSED));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_volt);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(150);
                    parameter.setDefaultValue(0);
                    break;

                case R.string.desc_reduc_brakechopper_threshold_default:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(105, UNUSED, UNUSED, LOW_BYTE, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_filtertime_oscillation_damping:
                    parameter.setParameterId(21);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(73, UNUSED, UNUSED, UNUSED, LOW_BYTE));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_miliseconds);
                    parameter.setMinValue(2);
                    parameter.setMaxValue(250);
                    parameter.setDefaultValue(50);
                    break;

                case R.string.desc_filtertime_oscillation_damping_default:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(105, UNUSED, UNUSED, UNUSED, LOW_BYTE));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_imax_motor:
                    parameter.setParameterId(12);
                    parameter.SetResIdExplain(R.string.explain_imax_motor);
                    parameter.setDataType(DataType.unsignedDeci);
                    // The max 1350 set below does not last: setMaxValueForImax, run at the end of
                    // this method, replaces it with imax's current value.
                    parameter.addBlock(new Block(74, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_ampere);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(1350);
                    parameter.setNormTo(100);
                    // Same type split as for imax: 560 for unknown and msemaxx063_42, 1320 for
                    // msemaxx080_42.
                    if (this.motorType == MotorType.unknown || this.motorType == MotorType.msemaxx063_42) {
                        parameter.setDefaultValue(560);
                    }
                    if (this.motorType == MotorType.msemaxx080_42) {
                        parameter.setDefaultValue(1320);
                    }
                    break;

                case R.string.desc_imax_motor_default:
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(106, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_motor_overload:
                    parameter.setParameterId(13);
                    parameter.SetResIdExplain(R.string.explain_motor_overload);
                    parameter.setDataType(DataType.unsignedDeci);
                    // Motor overload takes slots 2 and 3 of block 74, after imax motor in slots 0
                    // and 1.
                    parameter.addBlock(new Block(74, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_percent);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(25000);
                    parameter.setNormTo(100);
                    parameter.setDefaultValue(10000);
                    break;

                case R.string.desc_motor_overload_default:
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(106, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_initial_motor_overload:
                    parameter.setParameterId(14);
                    parameter.SetResIdExplain(R.string.explain_initial_motor_overload);
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(75, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_percent);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(10000);
                    parameter.setNormTo(100);
                    parameter.setDefaultValue(5000);
                    break;

                case R.string.desc_initial_motor_overload_default:
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(107, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_treshold_motorbrake:
                    parameter.setParameterId(15);
                    parameter.SetResIdExplain(R.string.explain_treshold_motorbrake);
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(75, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_rperminute);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(4999);
                    parameter.setNormTo(10);
                    parameter.setDefaultValue(1000);
                    break;

                case R.string.desc_treshold_motorbrake_default:
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(107, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_value_brake_resistor:
                    parameter.setParameterId(16);
                    parameter.SetResIdExplain(R.string.explain_value_brake_resistor);
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(76, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_ohm);
                    parameter.setMinValue(1500);
                    parameter.setMaxValue(5000);
                    parameter.setNormTo(10);
                    parameter.setDefaultValue(1500);
                    break;

                case R.string.desc_value_brake_resistor_default:
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(108, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_power_brake_resistor:
                    parameter.setParameterId(17);
                    parameter.SetResIdExplain(R.string.explain_power_brake_resistor);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(76, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_watt);
                    parameter.setMinValue(10);
                    // With no normTo, the max 65535 is the largest number two bytes hold unsigned;
                    // heat capacity below uses the same max.
                    parameter.setMaxValue(65535);
                    parameter.setDefaultValue(10);
                    break;

                case R.string.desc_power_brake_resistor_default:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(108, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_heatcapacity_brake_resistor:
                    parameter.setParameterId(18);
                    parameter.SetResIdExplain(R.string.explain_heatcapacity_brake_resistor);
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(77, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_kilowattseconds);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(65535);
                    parameter.setNormTo(10);
                    parameter.setDefaultValue(6);
                    break;

                case R.string.desc_heatcapacity_brake_resistor_default:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(109, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_oscillation_damping_influence:
                    parameter.setParameterId(20);
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(78, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.setResIdUnit(R.string.unit_percent);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(25000);
                    parameter.setNormTo(100);
                    parameter.setDefaultValue(500);
                    break;

                case R.string.desc_oscillation_damping_influence_default:
                    parameter.setDataType(DataType.unsignedDeci);
                    parameter.addBlock(new Block(110, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_mechanically_connected:
                    parameter.setParameterId(42);
                    parameter.setDataType(DataType.choice);
                    parameter.SetResIdExplain(R.string.explain_mechanically_connected);
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.addBlock(new Block(78, UNUSED, UNUSED, LOW_BYTE, UNUSED));
                    // Raw choice values 77 and 24; the default 24 selects the second label.
                    parameter.addChoiceValue(77, R.string.val_mechanically_connected1);
                    parameter.addChoiceValue(24, R.string.val_mechanically_connected2);
                    parameter.setDefaultValue(24);
                    break;

                case R.string.desc_mechanically_connected_default:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(110, UNUSED, UNUSED, LOW_BYTE, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                // Pin and pin_new read the same slots 0 and 1 of block 68 and both are hidden and
                // not editable; only pin is placed in sector 2, and pin_new is in no sector.
                case R.string.desc_pin:
                    parameter.setParameterId(22);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(68, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(false);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(9999);
                    parameter.setNormTo(1111);
                    parameter.setDefaultValue(0);
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_pin_new:
                    // Same block and limits as pin; only the id 23 differs.
                    parameter.setParameterId(23);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(68, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(false);
                    parameter.setMinValue(0);
                    parameter.setMaxValue(9999);
                    parameter.setNormTo(1111);
                    parameter.setDefaultValue(0);
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_pin_default:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(100, LOW_BYTE, HIGH_BYTE, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_switch_frequ:
                    parameter.setParameterId(11);
                    parameter.SetResIdExplain(R.string.explain_switch_frequ);
                    parameter.setDataType(DataType.choice);
                    parameter.addBlock(new Block(73, UNUSED, LOW_BYTE, UNUSED, UNUSED));
                    parameter.setEditable(true);
                    parameter.setIsExpert(true);
                    parameter.addChoiceValue(2, R.string.val_switch1);
                    parameter.addChoiceValue(6, R.string.val_switch2);
                    parameter.addChoiceValue(7, R.string.val_switch3);
                    parameter.setDefaultValue(2);
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_switch_frequ_default:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(105, UNUSED, LOW_BYTE, UNUSED, UNUSED));
                    parameter.setIsVisible(false);
                    break;

                // The four log values take blocks 32 to 35 whole, followed by the hour counters in
                // 36 and 37, matching their order in sector 1.
                case R.string.desc_log1:
                    parameter.setParameterId(24);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(32, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    break;

                case R.string.desc_log2:
                    parameter.setParameterId(25);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(33, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    break;

                case R.string.desc_log3:
                    parameter.setParameterId(26);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(34, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    break;

                case R.string.desc_log4:
                    parameter.setParameterId(27);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(35, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    break;

                case R.string.desc_op_hrs:
                    parameter.setParameterId(28);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(36, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setResIdUnit(R.string.unit_hour);
                    parameter.setNormTo(3600);
                    break;

                case R.string.desc_net_hrs:
                    parameter.setParameterId(29);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(37, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setResIdUnit(R.string.unit_hour);
                    parameter.setNormTo(3600);
                    break;

                case R.string.desc_format:
                    parameter.setDataType(DataType.unsignedInt);
                    // Block 0 opens sector 0; this entry's value is written from dataFormat by
                    // setDataFormatParameterFromMotor at the end of this method.
                    parameter.addBlock(new Block(0, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_matno:
                    parameter.setParameterId(30);
                    parameter.setDataType(DataType.unsignedInt);
                    // Block 1 follows the format in block 0, which opens sector 0; the fields that
                    // follow fill blocks 2 to 26 without gaps, and CHECKSUM1 takes block 27.
                    parameter.addBlock(new Block(1, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    break;

                case R.string.desc_devtype:
                    parameter.setParameterId(31);
                    parameter.setDataType(DataType.string);
                    // Device type spans five blocks, 42 to 46, positions 1 to 20, right after
                    // firmware in blocks 38 to 41.
                    parameter.addBlock(new Block(42, 1, 2, 3, 4));
                    parameter.addBlock(new Block(43, 5, 6, 7, 8));
                    parameter.addBlock(new Block(44, 9, 10, 11, 12));
                    parameter.addBlock(new Block(45, 13, 14, 15, 16));
                    parameter.addBlock(new Block(46, 17, 18, 19, 20));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_firmware:
                    parameter.setParameterId(32);
                    parameter.setDataType(DataType.string);
                    parameter.addBlock(new Block(38, 1, 2, 3, 4));
                    parameter.addBlock(new Block(39, 5, 6, 7, 8));
                    parameter.addBlock(new Block(40, 9, 10, 11, 12));
                    parameter.addBlock(new Block(41, 13, 14, 15, 16));
                    break;

                case R.string.desc_hardware:
                    parameter.setParameterId(33);
                    parameter.setDataType(DataType.string);
                    // Hardware, motor, gearbox, brake and serial number fill blocks 2 to 24 back
                    // to back: 2 to 5, 6 to 9, 10 to 14, 15 to 18 and 19 to 24.
                    parameter.addBlock(new Block(2, 1, 2, 3, 4));
                    parameter.addBlock(new Block(3, 5, 6, 7, 8));
                    parameter.addBlock(new Block(4, 9, 10, 11, 12));
                    parameter.addBlock(new Block(5, 13, 14, 15, 16));
                    break;

                case R.string.desc_motor:
                    parameter.setParameterId(34);
                    parameter.setDataType(DataType.string);
                    parameter.addBlock(new Block(6, 1, 2, 3, 4));
                    parameter.addBlock(new Block(7, 5, 6, 7, 8));
                    parameter.addBlock(new Block(8, 9, 10, 11, 12));
                    parameter.addBlock(new Block(9, 13, 14, 15, 16));
                    break;

                case R.string.desc_gearbox:
                    parameter.setParameterId(35);
                    parameter.setDataType(DataType.string);
                    parameter.addBlock(new Block(10, 1, 2, 3, 4));
                    parameter.addBlock(new Block(11, 5, 6, 7, 8));
                    parameter.addBlock(new Block(12, 9, 10, 11, 12));
                    parameter.addBlock(new Block(13, 13, 14, 15, 16));
                    parameter.addBlock(new Block(14, 17, 18, 19, 20));
                    break;

                case R.string.desc_ratio:
                    parameter.setParameterId(36);
                    parameter.setDataType(DataType.unsignedDeci);
                    // This entry's getValueNormedForDisplay result is what setRatioForSpeed hands
                    // to the six rpm entries.
                    parameter.addBlock(new Block(25, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setNormTo(1000);
                    break;

                case R.string.desc_brake:
                    parameter.setParameterId(37);
                    parameter.setDataType(DataType.string);
                    parameter.addBlock(new Block(15, 1, 2, 3, 4));
                    parameter.addBlock(new Block(16, 5, 6, 7, 8));
                    parameter.addBlock(new Block(17, 9, 10, 11, 12));
                    parameter.addBlock(new Block(18, 13, 14, 15, 16));
                    break;

                case R.string.desc_serialnum:
                    parameter.setParameterId(38);
                    parameter.setDataType(DataType.string);
                    parameter.addBlock(new Block(19, 1, 2, 3, 4));
                    parameter.addBlock(new Block(20, 5, 6, 7, 8));
                    parameter.addBlock(new Block(21, 9, 10, 11, 12));
                    parameter.addBlock(new Block(22, 13, 14, 15, 16));
                    parameter.addBlock(new Block(23, 17, 18, 19, 20));
                    parameter.addBlock(new Block(24, 21, 22, 23, 24));
                    break;

                case R.string.desc_imax:
                    parameter.setParameterId(39);
                    parameter.setDataType(DataType.unsignedDeci);
                    // Imax takes slots 2 and 3 of block 26, while direction and brake resistor
                    // take slots 0 and 1; its value becomes imax motor's max through
                    // setMaxValueForImax.
                    parameter.addBlock(new Block(26, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    parameter.setResIdUnit(R.string.unit_ampere);
                    parameter.setNormTo(100);
                    if (this.motorType == MotorType.unknown || this.motorType == MotorType.msemaxx063_42) {
                        parameter.setDefaultValue(560);
                    }
                    if (this.motorType == MotorType.msemaxx080_42) {
                        parameter.setDefaultValue(1320);
                    }
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_direction:
                    parameter.setParameterId(40);
                    parameter.setDataType(DataType.choice);
                    parameter.addBlock(new Block(26, LOW_BYTE, UNUSED, UNUSED, UNUSED));
                    // Neither direction nor brake resistor gets a default value here.
                    parameter.addChoiceValue(0, R.string.val_clockwise);
                    parameter.addChoiceValue(1, R.string.val_counter_clock);
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_break_resistor:
                    parameter.setParameterId(41);
                    parameter.setDataType(DataType.choice);
                    parameter.addBlock(new Block(26, UNUSED, LOW_BYTE, UNUSED, UNUSED));
                    parameter.addChoiceValue(66, R.string.val_break_res1);
                    parameter.addChoiceValue(88, R.string.val_break_res2);
                    break;

                case R.string.desc_diagnosis1:
                    parameter.setParameterId(43);
                    parameter.setDataType(DataType.unsignedInt);
                    // The two diagnosis bytes take slots 0 and 1 of block 47, and in format 3
                    // EMPTYFF6 takes slots 2 and 3.
                    parameter.addBlock(new Block(47, LOW_BYTE, UNUSED, UNUSED, UNUSED));
                    parameter.setResIdUnit(R.string.unit_percent);
                    break;

                case R.string.desc_diagnosis2:
                    parameter.setParameterId(44);
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(47, UNUSED, LOW_BYTE, UNUSED, UNUSED));
                    parameter.setResIdUnit(R.string.unit_percent);
                    break;

                // Each checksum owns a whole block that closes its sector in the layouts above.
                case CHECKSUM1:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(27, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setIsVisible(false);
                    break;

                case CHECKSUM2:
                    parameter.setDataType(DataType.unsignedInt);
                    // Block 47 is shared with the diagnosis bytes, but no layout lists both;
                    // format 1 closes sector 1 here, right after devtype's last block 46.
                    parameter.addBlock(new Block(47, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setIsVisible(false);
                    break;

                case CHECKSUM3:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(79, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setIsVisible(false);
                    // CHECKSUM3 alone among the checksums is marked editable.
                    parameter.setEditable(true);
                    break;

                case CHECKSUM4:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(111, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setIsVisible(false);
                    break;

                case CHECKSUM5:
                    parameter.setDataType(DataType.unsignedInt);
                    // Format 3 closes sector 1 here in block 48, one past block 47, which there
                    // holds diagnosis data.
                    parameter.addBlock(new Block(48, LOW_BYTE_WORD1, HIGH_BYTE_WORD1, LOW_BYTE_WORD2, HIGH_BYTE_WORD2));
                    parameter.setIsVisible(false);
                    break;

                case R.string.desc_logtitle:
                    // Group titles get no block and appear in no sector; they carry only the group
                    // flag, and the expert title also the expert flag.
                    parameter.setIsGroup(true);
                    break;

                case R.string.desc_diagtitle:
                    parameter.setIsGroup(true);
                    break;

                case R.string.desc_hrstitle:
                    parameter.setIsGroup(true);
                    break;

                case R.string.desc_experttitle:
                    parameter.setIsGroup(true);
                    parameter.setIsExpert(true);
                    break;

                // Fillers get an unsignedInt type and their leftover slots; unlike the checksums
                // they are not hidden here.
                case EMPTYFF2:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(78, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    break;

                case EMPTYFF3:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(110, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    break;

                case EMPTYFF4:
                    parameter.setDataType(DataType.unsignedInt);
                    // EMPTYFF4 names only slot 3 with HIGH_BYTE, the slot left after mechanically
                    // connected takes slot 2 with LOW_BYTE.
                    parameter.addBlock(new Block(78, UNUSED, UNUSED, UNUSED, HIGH_BYTE));
                    break;

                case EMPTYFF5:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(110, UNUSED, UNUSED, UNUSED, HIGH_BYTE));
                    break;

                case EMPTYFF6:
                    parameter.setDataType(DataType.unsignedInt);
                    parameter.addBlock(new Block(47, UNUSED, UNUSED, LOW_BYTE, HIGH_BYTE));
                    break;

                default:
                    break;
            }
        }
        // These three run after the loop because they read or change entries configured in it:
        // imax motor's max from imax, the ratio on the six rpm entries, and the format entry from
        // dataFormat.
        this.setMaxValueForImax();
        this.setRatioForSpeed();
        this.setDataFormatParameterFromMotor();
    }

    /**
     * Linear search that returns the first entry with that key, or null when none matches; keys
     * are unique in the list, so the first match is the only one.
     */
    public Parameter getParameterByResId(int resId) {

        Parameter parameterDevice = null;
        Parameter parameterConfig;

        // Makes sure the table exists before searching; the returned list is ignored because the
        // field is read directly afterwards.
        this.getParameters(false);
        Iterator<Parameter> parameterIterator = this.parameters.iterator();

        //! Loop through the motor parameters
        while (parameterIterator.hasNext()) {
            parameterConfig = parameterIterator.next();

            if (parameterConfig.getResIdName() == resId) {
                parameterDevice = parameterConfig;
                break;
            }
        }
        return parameterDevice;
    }

    /**
     * Ids 1 to 44 are each set on exactly one entry by configureParameters, so those lookups are
     * unique; entries never given an id keep the one Parameter starts with, and a lookup for that
     * value returns the first of them in list order.
     */
    public Parameter getParameterByParamId(int paramId) {

        Parameter parameterDevice = null;
        Parameter parameterConfig;

        this.getParameters(false);
        Iterator<Parameter> parameterIterator = this.parameters.iterator();

        //! Loop through the motor parameters
        while (parameterIterator.hasNext()) {
            parameterConfig = parameterIterator.next();

            if (parameterConfig.getParameterId() == paramId) {
                parameterDevice = parameterConfig;
                break;
            }
        }
        return parameterDevice;
    }

    /**
     * Values 0 to 3 of sectorNumber return that sector's list; any other value gets a new empty
     * list.
     */
    public ArrayList<Integer> getParameterResIdsForCheckSum(int sectorNumber) {
        // The lists come from the last orderParametersInSectors call, e.g. sector 1 gives nine ids
        // under format 1 and twelve under format 3.
        switch (sectorNumber){
            case 0:
                return sector0.getParameterResIds();
            case 1:
                return sector1.getParameterResIds();
            case 2:
                return sector2.getParameterResIds();
            case 3:
                return sector3.getParameterResIds();
        }
        return new ArrayList<>();
    }

    /**
     * Parses imax's current value text as an int and makes it the upper bound of imax motor,
     * replacing the 1350 set in configureParameters; Integer.parseInt throws NumberFormatException
     * when the text is not a whole number. Both lookups find an entry, since both keys are added
     * on pages 0 and 2.
     */
    public void setMaxValueForImax() {
        Parameter parameterImax = this.getParameterByResId(R.string.desc_imax);
        int valueImax = Integer.parseInt(parameterImax.getCurrentValue().toString());

        Parameter parameterImaxMotor = this.getParameterByResId(R.string.desc_imax_motor);
        parameterImaxMotor.setMaxValue(valueImax);
    }

    /**
     * Gives the gear ratio to the six entries that use the rpm unit: speed1 to speed5 and the
     * motor brake threshold. The ratio stays 0.0 when ratio's current value is null or equals
     * MainActivity.UNKNOWN; otherwise its text is parsed as an int and passed through the ratio
     * entry's getValueNormedForDisplay.
     */
    public void setRatioForSpeed() {
        Parameter parameterRatio = this.getParameterByResId(R.string.desc_ratio);

        double ratio = 0.0;
        // The null check comes first so toString is never called on null, and the text comparison
        // keeps the UNKNOWN marker away from parseInt.
        if (parameterRatio.getCurrentValue() != null && !parameterRatio.getCurrentValue().toString().equals(MainActivity.UNKNOWN)) {
            ratio = parameterRatio.getValueNormedForDisplay(Integer.parseInt(parameterRatio.getCurrentValue().toString()));
        }

        Parameter parameterSpeed1 = this.getParameterByResId(R.string.desc_speed1);
        parameterSpeed1.setRatio(ratio);

        Parameter parameterSpeed2 = this.getParameterByResId(R.string.desc_speed2);
        parameterSpeed2.setRatio(ratio);

        Parameter parameterSpeed3 = this.getParameterByResId(R.string.desc_speed3);
        parameterSpeed3.setRatio(ratio);

        Parameter parameterSpeed4 = this.getParameterByResId(R.string.desc_speed4);
        parameterSpeed4.setRatio(ratio);

        Parameter parameterSpeed5 = this.getParameterByResId(R.string.desc_speed5);
        parameterSpeed5.setRatio(ratio);

        Parameter parameterThresh = this.getParameterByResId(R.string.desc_treshold_motorbrake);
        parameterThresh.setRatio(ratio);
    }

    /**
     * configureParameters calls this last, so after every build the format entry holds the
     * dataFormat field's value.
     */
    public void setDataFormatParameterFromMotor() {
        Parameter parameter = this.getParameterByResId(R.string.desc_format);
        parameter.setCurrentValue(this.getMotorDataFormat(), true);
    }

    /**
     * Parses the format entry's current value into dataFormat; Integer.valueOf throws
     * NumberFormatException on text that is not a whole number. The sectors are not rebuilt, so
     * orderParametersInSectors(getMotorDataFormat()) or getParameters(true) has to follow for the
     * new layout to apply, and getParameters(true) also resets the format entry from the field.
     */
    public void setDataFormatFromParameter() {
        Parameter parameter = this.getParameterByResId(R.string.desc_format);
        int dataFormat = Integer.valueOf(parameter.getCurrentValue().toString());
        this.setMotorDataFormat(dataFormat);
    }

}
