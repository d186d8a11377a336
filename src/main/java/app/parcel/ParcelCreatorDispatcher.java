/*
 * Rebuilds objects from an Android Parcel for 29 result types, picked by an int index fixed at
 * construction. createFromParcel reads from the parcel's current position: indexes 6 to 9 read
 * plain ints in a fixed order, and every other index runs one loop pattern over headered fields.
 * newArray allocates a typed array for the same index. The index-to-type mapping in the two
 * methods must stay the same, because a Parcelable.Creator's array and its objects are expected to
 * share a class. Any index outside 0 to 28, including a negative one, falls into the default
 * branch of both switches.
 */
package app.parcel;

import android.accounts.Account;
import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.play_billing.x1_2;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

import savedstate.CountedParcel;
import v4.IntArrayFlags;
import v4.IntArrayListFlags;
import v4.IntPairFlags;

import locationclient.ClientCallInfo;
import locationclient.ClientInfo;
import locationclient.ConnectionInfo;
import locationclient.LocationRequestInfo;
import locationclient.StatusResult;

import scope.ScopeEntry;
import locationdata.LocationEntry;
import extras.UriExtras;

import identity.AuthorizationResult;
import identity.ByteDataInfo;
import identity.CredentialResponse;
import identity.FlagOnly;
import identity.GoogleSignInRequest;
import identity.IntentResponse;
import identity.ScopeInfo;
import identity.TokenInfo;
import identity.TokenRequestInfo;
import identity.UriInfo;

import availability.LocationSettings;
import availability.LocationSlot;

// Parcelable.Creator for several parcelable types; the type index passed to the constructor
// picks which type is read from a parcel or allocated as an array.
public final class ParcelCreatorDispatcher implements Parcelable.Creator {

    /**
     * Chosen once at construction and never changed afterwards, so each dispatcher instance always
     * reads and allocates a single type.
     */
    public final int type;

    /**
     * No range check is made here; a value such as 29 or -1 is accepted and later treated as the
     * default LocationAvailability case by both methods.
     */
    public ParcelCreatorDispatcher(int type) {
        this.type = type;
    }

    /**
     * Reads starting at the parcel's current dataPosition. For the headered cases, a field id that
     * does not appear leaves its local at the default set before the loop. If an id appears twice,
     * the later read overwrites the earlier, so the last occurrence wins.
     */
    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (type) {
            // Shared shape of the headered cases: k0 gives an end position, and the loop runs
            // while dataPosition is below it. Each int header is dispatched on its field id. Only
            // field 1 is kept here; any other id is handed to g0 together with its header.
            case 0: {
                PendingIntent intent = null;
                int end = x1_2.k0(parcel);
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Casting the int header to char keeps only its low 16 bits, so the field id
                    // ignores the upper half. For example, header 65537 (0x10001) gives id 1, the
                    // same as header 1.
                    if (((char) header) != 1) {
                        x1_2.g0(parcel, header);
                    } else {
                        intent = (PendingIntent) x1_2.q(parcel, header, PendingIntent.CREATOR);
                    }
                }
                // Runs after the loop with the same end bound from k0, as in every headered case;
                // only the four positional cases skip it.
                x1_2.x(parcel, end);
                return new IntentHolder(intent);
            }
            // Same wire shape as type 0: only field 1, a PendingIntent, is kept. The result type
            // is IntentResult instead of IntentHolder, so the chosen index alone decides which
            // class the caller gets back.
            case 1: {
                PendingIntent intent = null;
                int end = x1_2.k0(parcel);
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        x1_2.g0(parcel, header);
                    } else {
                        intent = (PendingIntent) x1_2.q(parcel, header, PendingIntent.CREATOR);
                    }
                }
                x1_2.x(parcel, end);
                return new IntentResult(intent);
            }
            // Types 2 to 5 keep no fields at all: every header goes to g0, and a fresh empty
            // object is built. Only the resulting class differs between these four cases.
            case 2: {
                int end = x1_2.k0(parcel);
                while (parcel.dataPosition() < end) {
                    // The header is read inline and passed straight on, because no field id is
                    // matched in this case.
                    x1_2.g0(parcel, parcel.readInt());
                }
                x1_2.x(parcel, end);
                return new EmptyRequest();
            }
            case 3: {
                int end = x1_2.k0(parcel);
                while (parcel.dataPosition() < end) {
                    x1_2.g0(parcel, parcel.readInt());
                }
                x1_2.x(parcel, end);
                return new EmptyResponse();
            }
            case 4: {
                int end = x1_2.k0(parcel);
                while (parcel.dataPosition() < end) {
                    x1_2.g0(parcel, parcel.readInt());
                }
                x1_2.x(parcel, end);
                return new EmptyOptions();
            }
            case 5: {
                int end = x1_2.k0(parcel);
                while (parcel.dataPosition() < end) {
                    x1_2.g0(parcel, parcel.readInt());
                }
                x1_2.x(parcel, end);
                return new EmptyResult();
            }
            // Types 6 to 9 use no headers or end bound, so they depend entirely on the exact order
            // in which values were written.
            case 6: {
                CountedParcel countedParcel = new CountedParcel(parcel);
                // The count is read only after the CountedParcel constructor has taken the parcel.
                // Whatever that constructor reads must therefore come first on the wire, and the
                // count must follow it.
                countedParcel.count = parcel.readInt();
                return countedParcel;
            }
            // Three ints are read in a fixed order, with no length prefix and no field ids, so the
            // writer must emit first, second and then the flag value in exactly that order.
            case 7: {
                IntPairFlags pairFlags = new IntPairFlags();
                pairFlags.first = parcel.readInt();
                pairFlags.second = parcel.readInt();
                // The flag is true only when the int is exactly 1; a written 0, 2 or -1 all give
                // false.
                pairFlags.flag = parcel.readInt() == 1;
                return pairFlags;
            }
            // Same three leading ints as type 7, followed by a length and an optional int array.
            case 8: {
                IntArrayFlags arrayFlags = new IntArrayFlags();
                arrayFlags.first = parcel.readInt();
                arrayFlags.second = parcel.readInt();
                arrayFlags.flag = parcel.readInt() == 1;
                int length = parcel.readInt();
                // If the length is 0 or negative, no array is allocated and nothing more is read,
                // so values keeps whatever it held before.
                if (length > 0) {
                    int[] values = new int[length];
                    arrayFlags.values = values;
                    // Android's Parcel.readIntArray reads its own length int and throws when it
                    // does not match the array's size. A writer sending length 3 must therefore
                    // follow it with an int array that also carries a count of 3.
                    parcel.readIntArray(values);
                }
                return arrayFlags;
            }
            // Positional layout: two ints, then two length-prefixed int arrays, then three flags,
            // then a list. Each array is read only when its length is positive.
            case 9: {
                IntArrayListFlags listFlags = new IntArrayListFlags();
                listFlags.first = parcel.readInt();
                listFlags.second = parcel.readInt();
                int firstLength = parcel.readInt();
                // The length is stored even when it is zero or negative, so firstLength can be
                // non-positive while firstValues stays unassigned.
                listFlags.firstLength = firstLength;
                if (firstLength > 0) {
                    int[] firstValues = new int[firstLength];
                    listFlags.firstValues = firstValues;
                    parcel.readIntArray(firstValues);
                }
                int secondLength = parcel.readInt();
                listFlags.secondLength = secondLength;
                if (secondLength > 0) {
                    int[] secondValues = new int[secondLength];
                    listFlags.secondValues = secondValues;
                    parcel.readIntArray(secondValues);
                }
                // As in type 7, each of the three flags is true only for an int of exactly 1.
                listFlags.firstFlag = parcel.readInt() == 1;
                listFlags.secondFlag = parcel.readInt() == 1;
                listFlags.thirdFlag = parcel.readInt() == 1;
                // Android's readArrayList needs a class loader to rebuild parcelable elements; the
                // loader of IntArrayFlags is supplied, so the list entries are expected to be
                // classes that loader can resolve.
                listFlags.items = parcel.readArrayList(IntArrayFlags.class.getClassLoader());
                return listFlags;
            }
            // Keeps field ids 1, 2, 3, 4 and 6. Id 5 and every unknown id go to g0, and code stays
            // 0 when id 1 is absent.
            case 10: {
                int end = x1_2.k0(parcel);
                int code = 0;
                IBinder firstBinder = null;
                IBinder secondBinder = null;
                PendingIntent pendingIntent = null;
                String text = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field == 1) {
                        code = x1_2.Z(parcel, header);
                    } else if (field == 2) {
                        firstBinder = x1_2.Y(parcel, header);
                    } else if (field == 3) {
                        secondBinder = x1_2.Y(parcel, header);
                    } else if (field == 4) {
                        pendingIntent = (PendingIntent) x1_2.q(parcel, header, PendingIntent.CREATOR);
                    } else if (field != 6) {
                        x1_2.g0(parcel, header);
                    } else {
                        text = x1_2.r(parcel, header);
                    }
                }
                x1_2.x(parcel, end);
                // Arguments follow ascending field id: 1, 2, 3, 4, then 6.
                return new ClientCallInfo(code, firstBinder, secondBinder, pendingIntent, text);
            }
            // Keeps field ids 1, 5, 8, 9, 11, 12 and 14. If id 14 never arrives, limit stays at
            // Long.MAX_VALUE.
            case 11: {
                ArrayList entries = null;
                int end = x1_2.k0(parcel);
                long limit = Long.MAX_VALUE;
                LocationRequest locationRequest = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                boolean thirdFlag = false;
                boolean fourthFlag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field == 1) {
                        locationRequest = (LocationRequest) x1_2.q(parcel, header, LocationRequest.CREATOR);
                    } else if (field == 5) {
                        entries = x1_2.u(parcel, header, LocationEntry.CREATOR);
                    } else if (field == 8) {
                        firstFlag = x1_2.X(parcel, header);
                    } else if (field == 9) {
                        secondFlag = x1_2.X(parcel, header);
                    } else if (field == 14) {
                        limit = x1_2.a0(parcel, header);
                    } else {
                        // The char literals are plain numbers: '\f' is 12 and '\r' is 13. Together
                        // with case 11, this inner switch handles ids 11, 12 and 13, and anything
                        // else goes to g0.
                        switch (field) {
                            case 11:
                                thirdFlag = x1_2.X(parcel, header);
                                break;
                            case '\f':
                                fourthFlag = x1_2.X(parcel, header);
                                break;
                            case '\r':
                                x1_2.r(parcel, header);
                                break;
                            default:
                                x1_2.g0(parcel, header);
                                break;
                        }
                    }
                }
                x1_2.x(parcel, end);
                // Arguments follow ascending field id: 1, 5, 8, 9, 11, 12, 14.
                return new LocationRequestInfo(locationRequest, entries, firstFlag, secondFlag, thirdFlag, fourthFlag, limit);
            }
            // Unlike type 10, code starts at 1 here, so a parcel without field id 1 yields a
            // ConnectionInfo whose code is 1, not 0.
            case 12: {
                PendingIntent intent = null;
                int end = x1_2.k0(parcel);
                int code = 1;
                IBinder firstBinder = null;
                IBinder secondBinder = null;
                IBinder thirdBinder = null;
                LocationRequestInfo locationRequestInfo = null;
                String text = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Field id 2 holds a nested LocationRequestInfo, which is read through its own
                    // CREATOR and so may itself be parsed by the type 11 branch.
                    switch ((char) header) {
                        case 1:
                            code = x1_2.Z(parcel, header);
                            break;
                        case 2:
                            locationRequestInfo = (LocationRequestInfo) x1_2.q(parcel, header, LocationRequestInfo.CREATOR);
                            break;
                        case 3:
                            firstBinder = x1_2.Y(parcel, header);
                            break;
                        case 4:
                            intent = (PendingIntent) x1_2.q(parcel, header, PendingIntent.CREATOR);
                            break;
                        case 5:
                            secondBinder = x1_2.Y(parcel, header);
                            break;
                        case 6:
                            thirdBinder = x1_2.Y(parcel, header);
                            break;
                        // Id 7 is listed with default, so it is handled exactly like an unknown id
                        // and passed to g0.
                        case 7:
                        default:
                            x1_2.g0(parcel, header);
                            break;
                        // '\b' is id 8, which carries the text field.
                        case '\b':
                            text = x1_2.r(parcel, header);
                            break;
                    }
                }
                x1_2.x(parcel, end);
                // The constructor order differs from field-id order: the PendingIntent (id 4)
                // comes after the second binder (id 5), and the third binder (id 6) comes after
                // the intent.
                return new ConnectionInfo(code, locationRequestInfo, firstBinder, secondBinder, intent, thirdBinder, text);
            }
            // Keeps ids 1, 3, 4, 6, 7 and 8. Id 2 and unknown ids go to g0.
            case 13: {
                int end = x1_2.k0(parcel);
                ClientInfo clientInfo = null;
                String firstText = null;
                String secondText = null;
                String thirdText = null;
                ArrayList entries = null;
                int code = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field == 1) {
                        code = x1_2.Z(parcel, header);
                    } else if (field == 3) {
                        firstText = x1_2.r(parcel, header);
                    } else if (field == 4) {
                        secondText = x1_2.r(parcel, header);
                    } else if (field == 6) {
                        thirdText = x1_2.r(parcel, header);
                    } else if (field == 7) {
                        // Id 7 holds another ClientInfo read through ClientInfo.CREATOR, so the
                        // structure can nest to any depth the writer produced.
                        clientInfo = (ClientInfo) x1_2.q(parcel, header, ClientInfo.CREATOR);
                    } else if (field != 8) {
                        x1_2.g0(parcel, header);
                    } else {
                        entries = x1_2.u(parcel, header, ScopeEntry.CREATOR);
                    }
                }
                x1_2.x(parcel, end);
                // The nested ClientInfo (id 7) is passed last, after the entries list (id 8),
                // which is the reverse of their field-id order.
                return new ClientInfo(code, firstText, secondText, thirdText, entries, clientInfo);
            }
            // Only id 1, a Status built by Status.CREATOR, is kept; a parcel without it produces a
            // StatusResult holding null.
            case 14: {
                int end = x1_2.k0(parcel);
                Status status = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        x1_2.g0(parcel, header);
                    } else {
                        status = (Status) x1_2.q(parcel, header, Status.CREATOR);
                    }
                }
                x1_2.x(parcel, end);
                return new StatusResult(status);
            }
            // Eleven field ids, 1 to 11, each map to one local. Every flag defaults to false, code
            // to 0 and every object to null when its id is missing.
            case 15: {
                int end = x1_2.k0(parcel);
                ArrayList scopes = null;
                String firstText = null;
                Account account = null;
                String secondText = null;
                Bundle bundle = null;
                String thirdText = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                boolean thirdFlag = false;
                boolean fourthFlag = false;
                int code = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            scopes = x1_2.u(parcel, header, Scope.CREATOR);
                            break;
                        case 2:
                            firstText = x1_2.r(parcel, header);
                            break;
                        case 3:
                            firstFlag = x1_2.X(parcel, header);
                            break;
                        case 4:
                            secondFlag = x1_2.X(parcel, header);
                            break;
                        case 5:
                            account = (Account) x1_2.q(parcel, header, Account.CREATOR);
                            break;
                        case 6:
                            secondText = x1_2.r(parcel, header);
                            break;
                        case 7:
                            thirdText = x1_2.r(parcel, header);
                            break;
                        case 8:
                            thirdFlag = x1_2.X(parcel, header);
                            break;
                        case 9:
                            bundle = x1_2.l(parcel, header);
                            break;
                        case 10:
                            fourthFlag = x1_2.X(parcel, header);
                            break;
                        case 11:
                            code = x1_2.Z(parcel, header);
                            break;
                        default:
                            x1_2.g0(parcel, header);
                            break;
                    }
                }
                x1_2.x(parcel, end);
                // Arguments follow field ids 1 to 11 in order.
                return new AuthorizationRequest(scopes, firstText, firstFlag, secondFlag, account, secondText, thirdText, thirdFlag, bundle, fourthFlag, code);
            }
            // Keeps ids 1 to 7. Id 4 is read with s and stored as a list, while the other lists in
            // this dispatcher are read with u and a CREATOR.
            case 16: {
                PendingIntent pendingIntent = null;
                ArrayList strings = null;
                int end = x1_2.k0(parcel);
                Bundle bundle = null;
                GoogleSignInAccount googleSignInAccount = null;
                String firstText = null;
                String secondText = null;
                String thirdText = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstText = x1_2.r(parcel, header);
                            break;
                        case 2:
                            secondText = x1_2.r(parcel, header);
                            break;
                        case 3:
                            thirdText = x1_2.r(parcel, header);
                            break;
                        case 4:
                            // s takes no CREATOR argument, unlike u.
                            strings = x1_2.s(parcel, header);
                            break;
                        case 5:
                            googleSignInAccount = (GoogleSignInAccount) x1_2.q(parcel, header, GoogleSignInAccount.CREATOR);
                            break;
                        case 6:
                            pendingIntent = (PendingIntent) x1_2.q(parcel, header, PendingIntent.CREATOR);
                            break;
                        case 7:
                            bundle = x1_2.l(parcel, header);
                            break;
                        default:
                            x1_2.g0(parcel, header);
                            break;
                    }
                }
                x1_2.x(parcel, end);
                return new GoogleSignInRequest(firstText, secondText, thirdText, strings, googleSignInAccount, pendingIntent, bundle);
            }
            // Ids 1, 2, 6 and 7 hold nested objects whose CREATORs may point back into this
            // dispatcher, for instance the types 25, 22, 24 and 23 branches.
            case 17: {
                int end = x1_2.k0(parcel);
                ScopeInfo scopeInfo = null;
                boolean firstFlag = false;
                int code = 0;
                boolean secondFlag = false;
                FlagOnly flagOnly = null;
                AuthorizationResult authorizationResult = null;
                ByteDataInfo byteDataInfo = null;
                String text = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            flagOnly = (FlagOnly) x1_2.q(parcel, header, FlagOnly.CREATOR);
                            break;
                        case 2:
                            authorizationResult = (AuthorizationResult) x1_2.q(parcel, header, AuthorizationResult.CREATOR);
                            break;
                        case 3:
                            text = x1_2.r(parcel, header);
                            break;
                        case 4:
                            firstFlag = x1_2.X(parcel, header);
                            break;
                        case 5:
                            code = x1_2.Z(parcel, header);
                            break;
                        case 6:
                            byteDataInfo = (ByteDataInfo) x1_2.q(parcel, header, ByteDataInfo.CREATOR);
                            break;
                        case 7:
                            scopeInfo = (ScopeInfo) x1_2.q(parcel, header, ScopeInfo.CREATOR);
                            break;
                        case 8:
                            secondFlag = x1_2.X(parcel, header);
                            break;
                        default:
                            x1_2.g0(parcel, header);
                            break;
                    }
                }
                x1_2.x(parcel, end);
                // Arguments follow field ids 1 to 8 in order.
                return new CredentialResponse(flagOnly, authorizationResult, text, firstFlag, code, byteDataInfo, scopeInfo, secondFlag);
            }
            // Same wire shape as types 0 and 1; only the result class, IntentResponse, differs.
            case 18: {
                PendingIntent intent = null;
                int end = x1_2.k0(parcel);
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        x1_2.g0(parcel, header);
                    } else {
                        intent = (PendingIntent) x1_2.q(parcel, header, PendingIntent.CREATOR);
                    }
                }
                x1_2.x(parcel, end);
                return new IntentResponse(intent);
            }
            // The else branch of the outer test handles id 1 (text), and the inner else handles id
            // 2 (flag); any other id goes to g0.
            case 19: {
                int end = x1_2.k0(parcel);
                String text = null;
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field != 1) {
                        if (field != 2) {
                            x1_2.g0(parcel, header);
                        } else {
                            flag = x1_2.X(parcel, header);
                        }
                    } else {
                        text = x1_2.r(parcel, header);
                    }
                }
                x1_2.x(parcel, end);
                // A TokenInfo built here is also the element type of the token lists in types 21
                // and 22.
                return new TokenInfo(text, flag);
            }
            // Id 1 fills firstText and id 2 fills secondText; either one stays null when missing.
            case 20: {
                int end = x1_2.k0(parcel);
                String firstText = null;
                String secondText = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field != 1) {
                        if (field != 2) {
                            x1_2.g0(parcel, header);
                        } else {
                            secondText = x1_2.r(parcel, header);
                        }
                    } else {
                        firstText = x1_2.r(parcel, header);
                    }
                }
                x1_2.x(parcel, end);
                return new ClearTokenRequest(firstText, secondText);
            }
            // Keeps ids 1 to 7. Id 7 is a list of TokenInfo read through TokenInfo.CREATOR.
            case 21: {
                int end = x1_2.k0(parcel);
                String firstText = null;
                String secondText = null;
                String thirdText = null;
                String fourthText = null;
                ArrayList tokens = null;
                boolean flag = false;
                int code = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstText = x1_2.r(parcel, header);
                            break;
                        case 2:
                            secondText = x1_2.r(parcel, header);
                            break;
                        case 3:
                            thirdText = x1_2.r(parcel, header);
                            break;
                        case 4:
                            fourthText = x1_2.r(parcel, header);
                            break;
                        case 5:
                            flag = x1_2.X(parcel, header);
                            break;
                        case 6:
                            code = x1_2.Z(parcel, header);
                            break;
                        case 7:
                            tokens = x1_2.u(parcel, header, TokenInfo.CREATOR);
                            break;
                        default:
                            x1_2.g0(parcel, header);
                            break;
                    }
                }
                x1_2.x(parcel, end);
                // Arguments follow field ids 1 to 7 in order.
                return new TokenRequestInfo(firstText, secondText, thirdText, fourthText, flag, code, tokens);
            }
            // Nine field ids, 1 to 9, mixing flags, strings and two lists. Id 6 is read with s,
            // and id 8 with u and TokenInfo.CREATOR.
            case 22: {
                String firstText = null;
                int end = x1_2.k0(parcel);
                String secondText = null;
                String thirdText = null;
                ArrayList strings = null;
                ArrayList tokens = null;
                String fourthText = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                boolean thirdFlag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstFlag = x1_2.X(parcel, header);
                            break;
                        case 2:
                            firstText = x1_2.r(parcel, header);
                            break;
                        case 3:
                            secondText = x1_2.r(parcel, header);
                            break;
                        case 4:
                            secondFlag = x1_2.X(parcel, header);
                            break;
                        case 5:
                            thirdText = x1_2.r(parcel, header);
                            break;
                        case 6:
                            strings = x1_2.s(parcel, header);
                            break;
                        case 7:
                            thirdFlag = x1_2.X(parcel, header);
                            break;
                        case 8:
                            tokens = x1_2.u(parcel, header, TokenInfo.CREATOR);
                            break;
                        case 9:
                            fourthText = x1_2.r(parcel, header);
                            break;
                        default:
                            x1_2.g0(parcel, header);
                            break;
                    }
                }
                x1_2.x(parcel, end);
                // Arguments follow field ids 1 to 9 in order.
                return new AuthorizationResult(firstFlag, firstText, secondText, secondFlag, thirdText, strings, thirdFlag, tokens, fourthText);
            }
            // Id 1 is the flag and id 2 is the text; any other id goes to g0.
            case 23: {
                String text = null;
                int end = x1_2.k0(parcel);
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field != 1) {
                        if (field != 2) {
                            x1_2.g0(parcel, header);
                        } else {
                            text = x1_2.r(parcel, header);
                        }
                    } else {
                        flag = x1_2.X(parcel, header);
                    }
                }
                x1_2.x(parcel, end);
                // The flag (id 1) is passed before the text (id 2), matching field order.
                return new ScopeInfo(flag, text);
            }
            // Keeps id 1 (flag), id 2 (byte array read with m) and id 3 (text).
            case 24: {
                String text = null;
                int end = x1_2.k0(parcel);
                byte[] bytes = null;
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field == 1) {
                        flag = x1_2.X(parcel, header);
                    } else if (field == 2) {
                        bytes = x1_2.m(parcel, header);
                    } else if (field != 3) {
                        x1_2.g0(parcel, header);
                    } else {
                        text = x1_2.r(parcel, header);
                    }
                }
                x1_2.x(parcel, end);
                // The constructor takes the arguments in the reverse of field order: text (id 3),
                // bytes (id 2), then flag (id 1).
                return new ByteDataInfo(text, bytes, flag);
            }
            // Only id 1 is kept, so FlagOnly is false unless that field is present.
            case 25: {
                int end = x1_2.k0(parcel);
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        x1_2.g0(parcel, header);
                    } else {
                        flag = x1_2.X(parcel, header);
                    }
                }
                x1_2.x(parcel, end);
                return new FlagOnly(flag);
            }
            // Id 1 is a Scope list, id 2 an Account and id 3 a text; they are passed to the
            // constructor in that same order.
            case 26: {
                ArrayList scopes = null;
                int end = x1_2.k0(parcel);
                Account account = null;
                String text = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field != 1) {
                        if (field != 2) {
                            if (field != 3) {
                                x1_2.g0(parcel, header);
                            } else {
                                text = x1_2.r(parcel, header);
                            }
                        } else {
                            account = (Account) x1_2.q(parcel, header, Account.CREATOR);
                        }
                    } else {
                        scopes = x1_2.u(parcel, header, Scope.CREATOR);
                    }
                }
                x1_2.x(parcel, end);
                return new RevokeAccessRequest(scopes, account, text);
            }
            // Nine ids map to eight strings, one Uri (id 5) and one UriExtras (id 9). The local
            // names firstText to seventhText follow the order of constructor arguments, not the
            // declaration order.
            case 27: {
                int end = x1_2.k0(parcel);
                String secondText = null;
                String thirdText = null;
                String fourthText = null;
                String fifthText = null;
                Uri uri = null;
                String sixthText = null;
                String seventhText = null;
                String firstText = null;
                UriExtras uriExtras = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstText = x1_2.r(parcel, header);
                            break;
                        case 2:
                            secondText = x1_2.r(parcel, header);
                            break;
                        case 3:
                            thirdText = x1_2.r(parcel, header);
                            break;
                        case 4:
                            fourthText = x1_2.r(parcel, header);
                            break;
                        case 5:
                            uri = (Uri) x1_2.q(parcel, header, Uri.CREATOR);
                            break;
                        case 6:
                            fifthText = x1_2.r(parcel, header);
                            break;
                        case 7:
                            sixthText = x1_2.r(parcel, header);
                            break;
                        case 8:
                            seventhText = x1_2.r(parcel, header);
                            break;
                        case 9:
                            uriExtras = (UriExtras) x1_2.q(parcel, header, UriExtras.CREATOR);
                            break;
                        default:
                            x1_2.g0(parcel, header);
                            break;
                    }
                }
                x1_2.x(parcel, end);
                // Arguments follow field ids 1 to 9 in order.
                return new UriInfo(firstText, secondText, thirdText, fourthText, uri, fifthText, sixthText, seventhText, uriExtras);
            }
            // Keeps ids 1, 2, 3 and 5. Id 4 and unknown ids go to g0. If id 1 is missing, limit
            // stays at Long.MAX_VALUE.
            case 28: {
                int end = x1_2.k0(parcel);
                ClientInfo clientInfo = null;
                int code = 0;
                boolean flag = false;
                long limit = Long.MAX_VALUE;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field == 1) {
                        limit = x1_2.a0(parcel, header);
                    } else if (field == 2) {
                        code = x1_2.Z(parcel, header);
                    } else if (field == 3) {
                        flag = x1_2.X(parcel, header);
                    } else if (field != 5) {
                        x1_2.g0(parcel, header);
                    } else {
                        clientInfo = (ClientInfo) x1_2.q(parcel, header, ClientInfo.CREATOR);
                    }
                }
                x1_2.x(parcel, end);
                return new LocationSettings(limit, code, flag, clientInfo);
            }
            // Reached for index 28 plus one upward and for any negative index, so a mistyped index
            // still decodes as LocationAvailability rather than failing here.
            default: {
                int end = x1_2.k0(parcel);
                LocationSlot[] slots = null;
                int firstCode = 1;
                int secondCode = 1;
                // Defaults used for missing fields: 1 for ids 1 and 2, 1000 for id 4, 0 for the
                // time (id 3), and null for the slot array (id 5).
                int thirdCode = 1000;
                long time = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstCode = x1_2.Z(parcel, header);
                            break;
                        case 2:
                            secondCode = x1_2.Z(parcel, header);
                            break;
                        case 3:
                            time = x1_2.a0(parcel, header);
                            break;
                        case 4:
                            thirdCode = x1_2.Z(parcel, header);
                            break;
                        case 5:
                            // t returns an array that is cast to LocationSlot[], so the elements
                            // it produces must be LocationSlot instances.
                            slots = (LocationSlot[]) x1_2.t(parcel, header, LocationSlot.CREATOR);
                            break;
                        case 6:
                            x1_2.X(parcel, header);
                            break;
                        default:
                            x1_2.g0(parcel, header);
                            break;
                    }
                }
                x1_2.x(parcel, end);
                // The id 4 value is passed first, ahead of ids 1, 2 and 3, so constructor order
                // does not follow field order.
                return new LocationAvailability(thirdCode, firstCode, secondCode, time, slots);
            }
        }
    }

    /**
     * Android uses this to size typed arrays; a negative size throws Java's
     * NegativeArraySizeException when the array is created.
     */
    @Override
    public Object[] newArray(int size) {
        // Every index must yield the same class that createFromParcel returns for it. For example,
        // index 12 builds ConnectionInfo in both methods, and a mismatch would lead to a cast
        // failure when elements are stored.
        switch (type) {
            case 0: return new IntentHolder[size];
            case 1: return new IntentResult[size];
            case 2: return new EmptyRequest[size];
            case 3: return new EmptyResponse[size];
            case 4: return new EmptyOptions[size];
            case 5: return new EmptyResult[size];
            case 6: return new CountedParcel[size];
            case 7: return new IntPairFlags[size];
            case 8: return new IntArrayFlags[size];
            case 9: return new IntArrayListFlags[size];
            case 10: return new ClientCallInfo[size];
            case 11: return new LocationRequestInfo[size];
            case 12: return new ConnectionInfo[size];
            case 13: return new ClientInfo[size];
            case 14: return new StatusResult[size];
            case 15: return new AuthorizationRequest[size];
            case 16: return new GoogleSignInRequest[size];
            case 17: return new CredentialResponse[size];
            case 18: return new IntentResponse[size];
            case 19: return new TokenInfo[size];
            case 20: return new ClearTokenRequest[size];
            case 21: return new TokenRequestInfo[size];
            case 22: return new AuthorizationResult[size];
            case 23: return new ScopeInfo[size];
            case 24: return new ByteDataInfo[size];
            case 25: return new FlagOnly[size];
            case 26: return new RevokeAccessRequest[size];
            case 27: return new UriInfo[size];
            case 28: return new LocationSettings[size];
            // Like the default read branch, this covers any out-of-range index.
            default: return new LocationAvailability[size];
        }
    }
}
