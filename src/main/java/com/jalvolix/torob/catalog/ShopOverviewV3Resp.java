/*
 * Holds a shop overview made of a shop view, a stats object, a category list, a user count, a user
 * plan type, a stale count and a competitor count, and converts it to and from seven serialized
 * elements. The $serializer descriptor fixes the element indexes: shop 0, stats 1, categories 2,
 * user_count 3, user_plan_type 4, stale_count 5, competitor_count 6. deserialize reads elements
 * through a switch, recording each arrival as a bit in seenFields, and the mask-taking constructor
 * supplies defaults for the rest: new CatalogShopView, new ShopStatsViewDto, t_2.e, 0, "none", 0
 * and 0. serialize leaves out any element equal to its default unless composite.y returns true.
 * Companion.serializer returns the single $serializer instance.
 */
package com.jalvolix.torob.catalog;

import androidx.datastore.preferences.protobuf.m0_2;

import f7.t_2;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import s8.b0_2;
import s8.o0_2;
import s8.w_2;
import s8.y0_2;

public final class ShopOverviewV3Resp {
    public static final Companion Companion = new Companion();
    /**
     * Only slot 2 is set; it wraps CategoryViewDto's serializer for the categories element. shop
     * and stats use their own serializers named directly in the code, and the remaining slots are
     * never read.
     */
    public static final KSerializer[] fieldSerializers = {null, null, new s8.c_2(CategoryViewDto.$serializer.INSTANCE), null, null, null, null};
    public final List categories;
    public final int competitorCount;
    /**
     * Defaults to a freshly built CatalogShopView when the shop element is absent. Likewise, stats
     * defaults to a new ShopStatsViewDto.
     */
    public final CatalogShopView shop;
    public final ShopStatsViewDto stats;
    public final int staleCount;
    public final int userCount;
    /**
     * Becomes "none" when user_plan_type is missing, and serialize leaves the element out when the
     * value equals "none".
     */
    public final String userPlanType;

    @e7.c_2
    public static final class $serializer implements w_2 {
        public static final int $stable;
        public static final $serializer INSTANCE;
        private static final SerialDescriptor descriptor;

        static {
            $serializer $serializer = new $serializer();
            INSTANCE = $serializer;
            $stable = 8;
            // The count 7 must match the seven l calls. Their order gives shop index 0 through
            // competitor_count index 6, which the switch in deserialize relies on.
            o0_2 generatedDescriptor = new o0_2("com.jalvolix.torob.catalog.ShopOverviewV3Resp", $serializer, 7);
            generatedDescriptor.l("shop", true);
            generatedDescriptor.l("stats", true);
            generatedDescriptor.l("categories", true);
            generatedDescriptor.l("user_count", true);
            generatedDescriptor.l("user_plan_type", true);
            generatedDescriptor.l("stale_count", true);
            generatedDescriptor.l("competitor_count", true);
            descriptor = generatedDescriptor;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Element 2's serializer is taken from fieldSerializers so the same wrapped instance
            // is used for reading and writing.
            KSerializer kSerializer = fieldSerializers[2];
            b0_2 intSerializer = b0_2.a;
            // Serializers are listed in index order. The three counts share b0_2.a, and
            // user_plan_type uses y0_2.a.
            return new KSerializer[]{CatalogShopView.$serializer.INSTANCE, ShopStatsViewDto.$serializer.INSTANCE, kSerializer, intSerializer, y0_2.a, intSerializer, intSerializer};
        }

        @Override
        public final ShopOverviewV3Resp deserialize(Decoder decoder) {
            int bit;
            t7.j_2.f(decoder, "decoder");
            SerialDescriptor serialDescriptor = descriptor;
            r8.a_2 composite = decoder.a(serialDescriptor);
            KSerializer[] kSerializerArr = fieldSerializers;
            CatalogShopView catalogShopView = null;
            ShopStatsViewDto shopStatsViewDto = null;
            List list = null;
            String str = null;
            int userCount = 0;
            int staleCount = 0;
            int competitorCount = 0;
            int seenFields = 0;
            boolean reading = true;
            while (reading) {
                int index = composite.k(serialDescriptor);
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        // For the object elements, the value read so far is passed back into r, so
                        // a repeated element is given the earlier result.
                        catalogShopView = (CatalogShopView) composite.r(serialDescriptor, 0, CatalogShopView.$serializer.INSTANCE, catalogShopView);
                        seenFields |= 1;
                        break;
                    case 1:
                        shopStatsViewDto = (ShopStatsViewDto) composite.r(serialDescriptor, 1, ShopStatsViewDto.$serializer.INSTANCE, shopStatsViewDto);
                        seenFields |= 2;
                        break;
                    case 2:
                        list = (List) composite.r(serialDescriptor, 2, kSerializerArr[2], list);
                        seenFields |= 4;
                        break;
                    case 3:
                        userCount = composite.u(serialDescriptor, 3);
                        bit = 8;
                        seenFields |= bit;
                        break;
                    case 4:
                        // user_plan_type is read with h rather than r, and without a null default:
                        // str stays null only when the element never arrives, and the constructor
                        // then replaces it with "none".
                        str = composite.h(serialDescriptor, 4);
                        bit = 16;
                        seenFields |= bit;
                        break;
                    case 5:
                        staleCount = composite.u(serialDescriptor, 5);
                        bit = 32;
                        seenFields |= bit;
                        break;
                    case 6:
                        competitorCount = composite.u(serialDescriptor, 6);
                        bit = 64;
                        seenFields |= bit;
                        break;
                    default:
                        throw new o8.d_2(index);
                }
            }
            composite.n(serialDescriptor);
            // The argument order follows the constructor (shop, stats, categories, userCount, plan
            // type, staleCount, competitorCount) and matches the element indexes.
            return new ShopOverviewV3Resp(seenFields, catalogShopView, shopStatsViewDto, list, userCount, str, staleCount, competitorCount);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, ShopOverviewV3Resp shopOverviewV3Resp) {
            t7.j_2.f(encoder, "encoder");
            t7.j_2.f(shopOverviewV3Resp, "value");
            SerialDescriptor serialDescriptor = descriptor;
            u8.q_2 composite = encoder.a(serialDescriptor);
            KSerializer[] kSerializerArr = fieldSerializers;
            // Builds a new CatalogShopView on every call and compares it with t7.j_2.a. The shop
            // element is skipped only when that comparison matches and y returns false. stats
            // below works the same way with a new ShopStatsViewDto.
            if (composite.y(serialDescriptor) || !t7.j_2.a(shopOverviewV3Resp.shop, new CatalogShopView())) {
                composite.v(serialDescriptor, 0, CatalogShopView.$serializer.INSTANCE, shopOverviewV3Resp.shop);
            }
            if (composite.y(serialDescriptor) || !t7.j_2.a(shopOverviewV3Resp.stats, new ShopStatsViewDto())) {
                composite.v(serialDescriptor, 1, ShopStatsViewDto.$serializer.INSTANCE, shopOverviewV3Resp.stats);
            }
            if (composite.y(serialDescriptor) || !t7.j_2.a(shopOverviewV3Resp.categories, t_2.e)) {
                composite.v(serialDescriptor, 2, kSerializerArr[2], shopOverviewV3Resp.categories);
            }
            if (composite.y(serialDescriptor) || shopOverviewV3Resp.userCount != 0) {
                composite.s(3, shopOverviewV3Resp.userCount, serialDescriptor);
            }
            // The plan type is written with w and is skipped when it equals "none". Any other
            // string, including an empty one, is written.
            if (composite.y(serialDescriptor) || !t7.j_2.a(shopOverviewV3Resp.userPlanType, "none")) {
                composite.w(serialDescriptor, 4, shopOverviewV3Resp.userPlanType);
            }
            if (composite.y(serialDescriptor) || shopOverviewV3Resp.staleCount != 0) {
                composite.s(5, shopOverviewV3Resp.staleCount, serialDescriptor);
            }
            if (composite.y(serialDescriptor) || shopOverviewV3Resp.competitorCount != 0) {
                composite.s(6, shopOverviewV3Resp.competitorCount, serialDescriptor);
            }
            composite.x(serialDescriptor);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            // Uses the fully qualified s8.m0_2 because the simple name m0_2 is taken by the
            // androidx.datastore.preferences.protobuf import used in hashCode.
            return s8.m0_2.b;
        }

        @Override
        public void serialize(Encoder encoder, Object obj) {
            // Delegates to the typed overload after a cast; other object types throw
            // ClassCastException.
            serialize(encoder, (ShopOverviewV3Resp) obj);
        }
    }

    public static final class Companion {
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }

    // Each bit of seenFields marks a property that was present; missing ones take their defaults.
    public ShopOverviewV3Resp(int seenFields, CatalogShopView catalogShopView, ShopStatsViewDto shopStatsViewDto, List list, int userCount, String str, int staleCount, int competitorCount) {
        // Example: seenFields 0x11 (bits 1 and 16) keeps the shop and the plan string from the
        // arguments. stats becomes a new ShopStatsViewDto, categories becomes t_2.e, and all three
        // counts become 0.
        this.shop = (seenFields & 1) == 0 ? new CatalogShopView() : catalogShopView;
        if ((seenFields & 2) == 0) {
            this.stats = new ShopStatsViewDto();
        } else {
            this.stats = shopStatsViewDto;
        }
        if ((seenFields & 4) == 0) {
            this.categories = t_2.e;
        } else {
            this.categories = list;
        }
        if ((seenFields & 8) == 0) {
            this.userCount = 0;
        } else {
            this.userCount = userCount;
        }
        if ((seenFields & 0x10) == 0) {
            this.userPlanType = "none";
        } else {
            this.userPlanType = str;
        }
        if ((seenFields & 0x20) == 0) {
            this.staleCount = 0;
        } else {
            this.staleCount = staleCount;
        }
        if ((seenFields & 0x40) == 0) {
            this.competitorCount = 0;
            return;
        }
        this.competitorCount = competitorCount;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShopOverviewV3Resp)) {
            return false;
        }
        ShopOverviewV3Resp shopOverviewV3Resp = (ShopOverviewV3Resp) obj;
        if (!t7.j_2.a(this.shop, shopOverviewV3Resp.shop)) {
            return false;
        }
        if (!t7.j_2.a(this.stats, shopOverviewV3Resp.stats)) {
            return false;
        }
        if (!t7.j_2.a(this.categories, shopOverviewV3Resp.categories)) {
            return false;
        }
        if (this.userCount != shopOverviewV3Resp.userCount) {
            return false;
        }
        if (!t7.j_2.a(this.userPlanType, shopOverviewV3Resp.userPlanType)) {
            return false;
        }
        if (this.staleCount != shopOverviewV3Resp.staleCount) {
            return false;
        }
        return this.competitorCount == shopOverviewV3Resp.competitorCount;
    }

    @Override
    public final int hashCode() {
        // Starts from shop's hash times 31 plus stats, then folds in categories, userCount,
        // userPlanType and staleCount through m0_2.f, m.h_2.a and m0_2.e with 31 at each step, and
        // finally adds competitorCount's hash.
        return Integer.hashCode(this.competitorCount) + m.h_2.a(this.staleCount, m0_2.e(m.h_2.a(this.userCount, m0_2.f((this.stats.hashCode() + (this.shop.hashCode() * 31)) * 31, 31, this.categories), 31), 31, this.userPlanType), 31);
    }

    @Override
    public final String toString() {
        // Prints all seven fields in descriptor order under their Java names.
        return "ShopOverviewV3Resp(shop=" + this.shop + ", stats=" + this.stats + ", categories=" + this.categories + ", userCount=" + this.userCount + ", userPlanType=" + this.userPlanType + ", staleCount=" + this.staleCount + ", competitorCount=" + this.competitorCount + ")";
    }
}
