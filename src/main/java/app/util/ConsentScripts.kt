package app.util

/**
 * Keeps cookie-consent banners off web pages shown on screen: a script that removes them and the
 * consent-platform hosts whose requests get an empty answer.
 */
object ConsentScripts {
    /** Removes consent banners and overlays, and gives the page its scrolling back. */
    val BLOCK_SCRIPT = """
        (function() {
            var selectors = [
                '[id*="cookie" i]', '[class*="cookie" i]',
                '[id*="consent" i]', '[class*="consent" i]',
                '[id*="gdpr" i]', '[class*="gdpr" i]',
                '#onetrust-consent-sdk', '#CybotCookiebotDialog', '#usercentrics-root'
            ];
            function clean() {
                if (!document.body) return;
                document.querySelectorAll(selectors.join(',')).forEach(function(el) {
                    if (el !== document.body && el !== document.documentElement) el.remove();
                });
                document.documentElement.style.overflow = '';
                document.body.style.overflow = '';
            }
            clean();
            if (window.MutationObserver && document.documentElement) {
                new MutationObserver(clean).observe(document.documentElement, { childList: true, subtree: true });
            }
        })();
    """.trimIndent()

    /** Consent-platform hosts; a request to one of them or a subdomain is not loaded. */
    val BLOCKED_DOMAINS: Set<String> = setOf(
        "cookielaw.org",
        "onetrust.com",
        "cookiebot.com",
        "consensu.org",
        "trustarc.com",
        "usercentrics.eu",
        "didomi.io",
        "cookieyes.com"
    )
}
