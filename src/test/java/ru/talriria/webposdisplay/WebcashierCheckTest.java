/*
 * Installs the payment app reporting inactive and turns on check_webcashier. It checks that
 * no_payments is shown after a redirect, then that the message clears once the same
 * WebcashierSystemManager object reports active.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.WebcashierSystemManager;

@RunWith(RobolectricTestRunner.class)
public class WebcashierCheckTest {

    @Test
    public void paymentAppIsAskedWhetherItIsActive() throws Exception {
        WebcashierSystemManager payments = Host.installWebcashier(false);
        try (Kiosk kiosk = new Kiosk()) {
            String noPayments = kiosk.activity.getString(R.string.no_payments);
            kiosk.send(Kiosk.config("BROWSER", "check_webcashier", "true"));
            kiosk.send(Kiosk.redirect("https://pay.example.org/", "t1"), () -> noPayments.equals(kiosk.oosMessage()));
            payments.active = true;
            assertTrue(kiosk.waitFor(() -> kiosk.oosMessage() == null));
        }
    }
}
