// Whether the Play Games service is in use, as the SDK answers it to the game.
package com.welbelor.mocaa.client;

public enum GetPlayGameServiceType {
    NotUsing(0),
    Using(1),
    UserCanceled(2);

    /**
     * The integer handed to the game: 0, 1 and 2 in declaration order.
     */
    private final int value;

    GetPlayGameServiceType(int value) {
        this.value = value;
    }

    public int toValue() {
        return this.value;
    }
}
