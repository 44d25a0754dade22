/*
 * Checks which placeholder forms HtmlTemplate replaces.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlTemplateTest {

    @Test
    public void fillsItsPlaceholdersAndLeavesOtherTextAlone() {
        HtmlTemplate template = new HtmlTemplate();
        template.put("license_for", "Leyfi fyrir");
        template.put("based_on_data", "<b>data</b>");

        // Each ${name} occurrence is replaced and the values go in unescaped, while ${other},
        // $license_for and {license_for} stay as written.
        assertEquals("<p>Leyfi fyrir X, Leyfi fyrir Y</p><b>data</b> ${other} $license_for {license_for}",
                template.apply("<p>${license_for} X, ${license_for} Y</p>${based_on_data} ${other} $license_for {license_for}"));
    }
}
