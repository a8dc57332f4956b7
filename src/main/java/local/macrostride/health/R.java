package local.macrostride.health;

public final class R {
    private R() {}
}
