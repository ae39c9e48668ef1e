package cn.veldera.player.base;

public final class R {

    private R() {
    }

    public static final class xml {
        public static final int file_paths = 0x7f100000;
        private xml() {
        }
    }
}
