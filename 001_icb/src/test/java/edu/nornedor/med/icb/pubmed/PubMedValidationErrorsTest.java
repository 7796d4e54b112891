/*
 * Checks that a new PubMedValidationErrors reports no errors and prints a fixed message. It then
 * checks that added codes come back in the order they were added, and that toString writes one
 * line per error.
 */
package edu.nornedor.med.icb.pubmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PubMedValidationErrorsTest {
    @Test
    public void collectsCodesAndMessages() {
        final PubMedValidationErrors errors = new PubMedValidationErrors();
        assertFalse(errors.hasErrors());
        assertEquals("No Errors Found.", errors.toString());
        errors.addError(PubMedValidationErrors.codes.ZERO_PUB_MED_ID, "id=0");
        errors.addError(PubMedValidationErrors.codes.INVALID_PUB_MED_ID);
        assertTrue(errors.hasErrors());
        assertEquals(Arrays.asList(PubMedValidationErrors.codes.ZERO_PUB_MED_ID,
                PubMedValidationErrors.codes.INVALID_PUB_MED_ID), errors.getErrorCodes());
        // Each line is the code's message, " -->  " and the details, and the code added without
        // details gets the placeholder text. The lines are joined by a newline, with none after
        // the last.
        assertEquals("PubMed ID must be greater than 0 -->  id=0\n"
                + "Invalid PubMed ID -->  No additional details available", errors.toString());
    }
}
