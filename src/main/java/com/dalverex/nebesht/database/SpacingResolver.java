/*
 * Maps an integer spacing type to one of the app's integer-array resources and turns the first
 * four numbers of that array into a DataCounts value. The single static method is the whole path:
 * a switch picks a resource id, the resources are read through the supplied Context, and the
 * result is built directly from array positions 0 to 3. Any type without a matching case,
 * including every value below 1, yields null instead of an exception, so callers must handle a
 * null result. No state is kept between calls, and each call reads the resource anew.
 */
package com.dalverex.nebesht.database;

import android.content.Context;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.model.DataCounts;

/**
 * Has no fields; its one static method does all the work.
 */
class SpacingResolver {
    /**
     * Returns null for unknown types rather than throwing. For example, spacingType 3 selects
     * R.array._3, its integers are read, and DataCounts is built from elements 0, 1, 2 and 3 in
     * that order; spacingType 31 has no case and returns null.
     */
    static DataCounts resolveSpacing(Context context, int spacingType) {
        int arrayId;
        int[] spacesCounts;
        // Zero and negative types are rejected before the switch; the value 1 passes this guard
        // but still has no case, so it reaches the default branch and also returns null.
        if (spacingType < 1) return null;
        // The case labels are not contiguous and not in numeric order (52 follows 517, for
        // instance); only the listed values resolve, and adding a new type means adding both a
        // case here and an array resource with at least four integers.
        switch (spacingType) {
            case 2:
                arrayId = R.array._2;
                break;
            case 3:
                arrayId = R.array._3;
                break;
            case 4:
                arrayId = R.array._4;
                break;
            case 5:
                arrayId = R.array._5;
                break;
            case 6:
                arrayId = R.array._6;
                break;
            case 7:
                arrayId = R.array._7;
                break;
            case 8:
                arrayId = R.array._8;
                break;
            case 9:
                arrayId = R.array._9;
                break;
            case 10:
                arrayId = R.array._10;
                break;
            case 11:
                arrayId = R.array._11;
                break;
            case 12:
                arrayId = R.array._12;
                break;
            case 13:
                arrayId = R.array._13;
                break;
            case 14:
                arrayId = R.array._14;
                break;
            case 15:
                arrayId = R.array._15;
                break;
            case 16:
                arrayId = R.array._16;
                break;
            case 17:
                arrayId = R.array._17;
                break;
            case 18:
                arrayId = R.array._18;
                break;
            case 19:
                arrayId = R.array._19;
                break;
            case 20:
                arrayId = R.array._20;
                break;
            case 21:
                arrayId = R.array._21;
                break;
            case 22:
                arrayId = R.array._22;
                break;
            case 23:
                arrayId = R.array._23;
                break;
            case 24:
                arrayId = R.array._24;
                break;
            case 25:
                arrayId = R.array._25;
                break;
            case 26:
                arrayId = R.array._26;
                break;
            case 27:
                arrayId = R.array._27;
                break;
            case 28:
                arrayId = R.array._28;
                break;
            case 29:
                arrayId = R.array._29;
                break;
            case 30:
                arrayId = R.array._30;
                break;
            case 32:
                arrayId = R.array._32;
                break;
            case 33:
                arrayId = R.array._33;
                break;
            case 34:
                arrayId = R.array._34;
                break;
            case 35:
                arrayId = R.array._35;
                break;
            case 37:
                arrayId = R.array._37;
                break;
            case 38:
                arrayId = R.array._38;
                break;
            case 39:
                arrayId = R.array._39;
                break;
            case 41:
                arrayId = R.array._41;
                break;
            case 42:
                arrayId = R.array._42;
                break;
            case 43:
                arrayId = R.array._43;
                break;
            case 45:
                arrayId = R.array._45;
                break;
            case 46:
                arrayId = R.array._46;
                break;
            case 47:
                arrayId = R.array._47;
                break;
            case 48:
                arrayId = R.array._48;
                break;
            case 49:
                arrayId = R.array._49;
                break;
            case 50:
                arrayId = R.array._50;
                break;
            case 501:
                arrayId = R.array._501;
                break;
            case 502:
                arrayId = R.array._502;
                break;
            case 503:
                arrayId = R.array._503;
                break;
            case 504:
                arrayId = R.array._504;
                break;
            case 506:
                arrayId = R.array._506;
                break;
            case 507:
                arrayId = R.array._507;
                break;
            case 509:
                arrayId = R.array._509;
                break;
            case 510:
                arrayId = R.array._510;
                break;
            case 512:
                arrayId = R.array._512;
                break;
            case 513:
                arrayId = R.array._513;
                break;
            case 514:
                arrayId = R.array._514;
                break;
            case 516:
                arrayId = R.array._516;
                break;
            case 517:
                arrayId = R.array._517;
                break;
            case 52:
                arrayId = R.array._52;
                break;
            case 54:
                arrayId = R.array._54;
                break;
            case 55:
                arrayId = R.array._55;
                break;
            case 56:
                arrayId = R.array._56;
                break;
            case 57:
                arrayId = R.array._57;
                break;
            case 59:
                arrayId = R.array._59;
                break;
            case 602:
                arrayId = R.array._602;
                break;
            case 604:
                arrayId = R.array._604;
                break;
            case 605:
                arrayId = R.array._605;
                break;
            case 609:
                arrayId = R.array._609;
                break;
            case 61:
                arrayId = R.array._61;
                break;
            case 610:
                arrayId = R.array._610;
                break;
            case 62:
                arrayId = R.array._62;
                break;
            case 63:
                arrayId = R.array._63;
                break;
            case 65:
                arrayId = R.array._65;
                break;
            case 66:
                arrayId = R.array._66;
                break;
            case 69:
                arrayId = R.array._69;
                break;
            case 700:
                arrayId = R.array._700;
                break;
            case 1001:
                arrayId = R.array._1001;
                break;
            // 1818 is the one case whose resource name does not repeat its number; it selects the
            // array named _all.
            case 1818:
                arrayId = R.array._all;
                break;
            // -1 serves as the not-found marker; generated ids for an app's own resources are
            // positive, so no real array id can equal it.
            default:
                arrayId = -1;
                break;
        }
        // Stopping here keeps getIntArray from being called with an invalid id, which would throw
        // a resource-not-found exception.
        if (arrayId == -1) return null;
        // A fresh array is read from resources on every call; nothing is cached.
        spacesCounts = context.getResources().getIntArray(arrayId);
        // The chosen array must hold at least four integers, otherwise this line throws
        // ArrayIndexOutOfBoundsException; entries after the fourth are ignored.
        return new DataCounts(spacesCounts[0], spacesCounts[1], spacesCounts[2], spacesCounts[3]);
    }
}
