/*
 * Fixed set of top-level navigation destinations, each carrying the Korean label shown for it.
 */
package kr.solbetix.mobile.navigation;

public enum HermesDestination {
    HOME("홈"),
    RECORD("녹음"),
    KNOWLEDGE("지식"),
    PEOPLE("사람"),
    MORE("더보기");

    private final String label;

    HermesDestination(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
