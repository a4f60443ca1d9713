/*
 * Checks the Motor model layout that tag reading and writing and the file records depend on. For
 * formats 1 and 3, each of the four sectors lists parameter ids whose blocks fill four-byte slots
 * one after another, from the sector's first block up to the checksum parameter that closes it.
 * Format 2 has an empty sector 0, and parameter ids 1 to 44 each appear once. Other tests check
 * that the copy constructor shares Parameter objects but not Sectors, and that setMaxValueForImax
 * and setRatioForSpeed derive the current limit and the speed ratios from other parameters.
 */
package com.zalrovex.smartmotorapp.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.MotorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** The rules of models/Motor that tag reading and writing and the files rest on. */
@RunWith(RobolectricTestRunner.class)
public class MotorRulesTest
{
    /**
     * The layouts array is indexed by format number, so entries 0 and 2 are empty and only formats
     * 1 and 3 are walked. In format 3, sector 1 closes with CHECKSUM5 and runs one block further,
     * to 49.
     */
    @Test
    public void sectorsCoverTheirBlocksSlotBySlotUpToTheFormatsChecksums()
    {
        // per format: the checksum closing each sector and the block after it
        int[][][] layouts = {{}, {{Motor.CHECKSUM1, 28}, {Motor.CHECKSUM2, 48}, {Motor.CHECKSUM3, 80}, {Motor.CHECKSUM4, 112}},
                {}, {{Motor.CHECKSUM1, 28}, {Motor.CHECKSUM5, 49}, {Motor.CHECKSUM3, 80}, {Motor.CHECKSUM4, 112}}};
        for (int format : new int[]{1, 3})
        {
            Motor motor = new Motor(format);
            // The format parameter holds the format the motor was built with and is the first id
            // in sector 0.
            assertEquals(String.valueOf(format), motor.getParameterByResId(R.string.desc_format).getCurrentValue().toString());
            assertEquals(R.string.desc_format, motor.getSector0().getParameterResIdAtIndex(0));
            Sector[] sectors = {motor.getSector0(), motor.getSector1(), motor.getSector2(), motor.getSector3()};
            for (int s = 0; s < 4; s++)
            {
                ArrayList<Integer> ids = sectors[s].getParameterResIds();
                // The last id of every sector is its checksum parameter, which closes the sector.
                assertEquals(layouts[format][s][0], (int) ids.get(ids.size() - 1));
                // slot counts byte positions on the tag, and sector s starts at block s*32, so
                // sector 2 starts at byte 256.
                int slot = s * 32 * 4;
                for (int id : ids)
                    for (Block block : motor.getParameterByResId(id).getBlocks())
                    {
                        int[] addresses = {block.getAdress0(), block.getAdress1(), block.getAdress2(), block.getAdress3()};
                        for (int i = 0; i < 4; i++)
                            if (addresses[i] != Motor.UNUSED)
                                assertEquals("format " + format + " sector " + s, slot++, block.getNumber() * 4 + i);
                    }
                // After the walk, slot must reach the block after the checksum: format 1 sector 0
                // ends at byte 28*4 = 112.
                assertEquals(layouts[format][s][1] * 4, slot);
            }
            // The diagnosis and mechanically-connected parameters belong to format 3's sectors
            // only.
            assertEquals(format == 3, motor.getSector1().getParameterResIds().contains(R.string.desc_diagnosis1));
            assertEquals(format == 3, motor.getSector2().getParameterResIds().contains(R.string.desc_mechanically_connected));
        }
        assertTrue(new Motor(2).getSector0().getParameterResIds().isEmpty());

        // the files number their records by parameter id: 1 to 44, each once
        ArrayList<Integer> ids = new ArrayList<>();
        // Parameters with id 0 are left out of the numbering.
        for (Parameter parameter : new Motor(3).getParameters())
            if (parameter.getParameterId() != 0)
                ids.add(parameter.getParameterId());
        Collections.sort(ids);
        for (int id = 1; id <= 44; id++)
            assertEquals(id, (int) ids.get(id - 1));
        // The size check after the loop also rules out extra ids above 44, which the sorted walk
        // alone would not notice.
        assertEquals(44, ids.size());
    }

    @Test
    public void copySharesTheParametersButNotTheSectors()
    {
        Motor original = new Motor(MotorType.msemaxx080_42, 3);
        Motor copy = new Motor(original);
        // assertSame shows that the copy holds the very same Parameter instance, so a value set
        // through the copy shows up in the original.
        assertSame(original.getParameterByResId(R.string.desc_speed1), copy.getParameterByResId(R.string.desc_speed1));
        copy.getParameterByResId(R.string.desc_speed1).setCurrentValue(1234, true);
        assertEquals(1234, original.getParameterByResId(R.string.desc_speed1).getCurrentValue());
        assertEquals(MotorType.msemaxx080_42, copy.getMotorType());
        assertEquals(3, copy.getMotorDataFormat());
        // Clearing the copy's sector 2 leaves the original's 25 ids in place, so each motor owns
        // its own Sector objects.
        copy.getSector2().clearResIdList();
        assertEquals(25, original.getSector2().getParameterResIds().size());
    }

    @Test
    public void imaxLimitsTheMotorCurrentAndTheGearRatioScalesTheSpeeds()
    {
        // The motor-current limit depends on the motor type: at most 5.60 for this type and 13.20
        // for the larger one.
        Motor motor = new Motor(MotorType.msemaxx063_42, 3);
        Parameter current = motor.getParameterByResId(R.string.desc_imax_motor);
        assertTrue(current.checkValue("5.60"));
        assertFalse(current.checkValue("5.61"));
        Parameter bigCurrent = new Motor(MotorType.msemaxx080_42, 3).getParameterByResId(R.string.desc_imax_motor);
        assertTrue(bigCurrent.checkValue("13.20"));
        assertFalse(bigCurrent.checkValue("13.21"));
        // Imax is stored in hundredths, so 300 means 3.00. setMaxValueForImax must be called
        // before the limit drops from 5.60 to 3.00.
        motor.getParameterByResId(R.string.desc_imax).setCurrentValue(300, true);
        motor.setMaxValueForImax();
        assertTrue(current.checkValue("3.00"));
        assertFalse(current.checkValue("3.01"));

        int[] rpm = {R.string.desc_speed1, R.string.desc_speed2, R.string.desc_speed3, R.string.desc_speed4, R.string.desc_speed5, R.string.desc_treshold_motorbrake};
        // The speed ratios stay 0 until setRatioForSpeed runs, and with ratio 0 the brake
        // threshold still accepts 499.9.
        for (int name : rpm)
            assertEquals(0, motor.getParameterByResId(name).getRatio(), 0);
        Parameter brake = motor.getParameterByResId(R.string.desc_treshold_motorbrake);
        assertTrue(brake.checkValue("499.9"));
        // The gear ratio is stored in thousandths, so 42000 gives a ratio of 42 on every speed and
        // on the brake threshold, while vmin boost keeps a ratio of 1. At that ratio the brake
        // threshold tops out at 11.9.
        motor.getParameterByResId(R.string.desc_ratio).setCurrentValue(42000, true);
        motor.setRatioForSpeed();
        for (int name : rpm)
            assertEquals(42, motor.getParameterByResId(name).getRatio(), 0);
        assertEquals(1, motor.getParameterByResId(R.string.desc_vmin_boost).getRatio(), 0);
        assertTrue(brake.checkValue("11.9"));
        assertFalse(brake.checkValue("12"));
    }
}
