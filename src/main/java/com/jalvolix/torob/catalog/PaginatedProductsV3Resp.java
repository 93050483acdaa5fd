/*
 * Holds one page of shop products together with paging data (total count, page number, page size
 * and a has-more flag), and converts it to and from five serialized elements. The $serializer
 * descriptor fixes element indexes 0 to 4 as items, total_count, page, page_size, has_more.
 * deserialize reads elements in any order, tracks which arrived in a bit mask and builds the
 * object through the mask-taking constructor. That constructor fills in defaults for missing
 * elements, and serialize omits elements equal to the same defaults unless composite.y returns
 * true. The shape and defaults match the competitor page type; only the element serializer for
 * items differs.
 */
package com.jalvolix.torob.catalog;

import f7.t_2;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import s8.b0_2;
import s8.m0_2;
import s8.o0_2;
import s8.w_2;

public final class PaginatedProductsV3Resp {
    public static final Companion Companion = new Companion();
    /**
     * Slot 0 wraps ShopProductViewDto's serializer for items. The remaining four slots are null
     * and are never read, since the scalar elements use fixed serializers.
     */
    public static final KSerializer[] fieldSerializers = {new s8.c_2(ShopProductViewDto.$serializer.INSTANCE), null, null, null, null};
    /**
     * Becomes t_2.e when the items element does not arrive.
     */
    public final List items;
    /**
     * Defaults on reading are page 1 and pageSize 30. The declaration order here does not match
     * element indexes, which come only from the descriptor.
     */
    public final int page;
    public final int pageSize;
    public final boolean hasMore;
    public final int totalCount;

    @e7.c_2
    public static final class $serializer implements w_2 {
        public static final int $stable;
        public static final $serializer INSTANCE;
        private static final SerialDescriptor descriptor;

        static {
            $serializer $serializer = new $serializer();
            INSTANCE = $serializer;
            $stable = 8;
            // The element count 5 has to match the l calls below. Reordering those calls would
            // shift the indexes that the deserialize branches and the serialize writes depend on.
            o0_2 generatedDescriptor = new o0_2("com.jalvolix.torob.catalog.PaginatedProductsV3Resp", $serializer, 5);
            generatedDescriptor.l("items", true);
            generatedDescriptor.l("total_count", true);
            generatedDescriptor.l("page", true);
            generatedDescriptor.l("page_size", true);
            generatedDescriptor.l("has_more", true);
            descriptor = generatedDescriptor;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            KSerializer[] kSerializerArr = fieldSerializers;
            KSerializer kSerializer = kSerializerArr[0];
            b0_2 intSerializer = b0_2.a;
            // Element serializers are returned in index order. The three counts share b0_2.a, and
            // has_more uses s8.f_2.a.
            return new KSerializer[]{kSerializer, intSerializer, intSerializer, intSerializer, s8.f_2.a};
        }

        @Override
        public final PaginatedProductsV3Resp deserialize(Decoder decoder) {
            int bit;
            t7.j_2.f(decoder, "decoder");
            SerialDescriptor serialDescriptor = descriptor;
            r8.a_2 composite = decoder.a(serialDescriptor);
            KSerializer[] kSerializerArr = fieldSerializers;
            int seenFields = 0;
            int page = 0;
            boolean hasMore = false;
            int pageSize = 0;
            int totalCount = 0;
            List list = null;
            boolean reading = true;
            while (reading) {
                int index = composite.k(serialDescriptor);
                if (index == -1) {
                    reading = false;
                } else if (index != 0) {
                    if (index != 1) {
                        if (index != 2) {
                            if (index != 3) {
                                if (index == 4) {
                                    hasMore = composite.d(serialDescriptor, 4);
                                    bit = 16;
                                } else {
                                    throw new o8.d_2(index);
                                }
                            } else {
                                pageSize = composite.u(serialDescriptor, 3);
                                bit = 8;
                            }
                        } else {
                            page = composite.u(serialDescriptor, 2);
                            bit = 4;
                        }
                        seenFields |= bit;
                    } else {
                        totalCount = composite.u(serialDescriptor, 1);
                        seenFields |= 2;
                    }
                } else {
                    // The list read so far is handed back to r, so a second items element receives
                    // the earlier value.
                    list = (List) composite.r(serialDescriptor, 0, kSerializerArr[0], list);
                    seenFields |= 1;
                }
            }
            composite.n(serialDescriptor);
            // The constructor takes totalCount before page; the field declarations list it last.
            return new PaginatedProductsV3Resp(seenFields, list, totalCount, page, pageSize, hasMore);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        /**
         * Emits elements 0 to 4 in order, each guarded by composite.y or by a difference from its
         * default. For example, a value with totalCount 0, page 1, pageSize 30, hasMore false and
         * items equal to t_2.e writes no element unless y returns true.
         */
        public final void serialize(Encoder encoder, PaginatedProductsV3Resp paginatedProductsV3Resp) {
            t7.j_2.f(encoder, "encoder");
            t7.j_2.f(paginatedProductsV3Resp, "value");
            SerialDescriptor serialDescriptor = descriptor;
            u8.q_2 composite = encoder.a(serialDescriptor);
            KSerializer[] kSerializerArr = fieldSerializers;
            if (composite.y(serialDescriptor) || !t7.j_2.a(paginatedProductsV3Resp.items, t_2.e)) {
                composite.v(serialDescriptor, 0, kSerializerArr[0], paginatedProductsV3Resp.items);
            }
            if (composite.y(serialDescriptor) || paginatedProductsV3Resp.totalCount != 0) {
                composite.s(1, paginatedProductsV3Resp.totalCount, serialDescriptor);
            }
            if (composite.y(serialDescriptor) || paginatedProductsV3Resp.page != 1) {
                composite.s(2, paginatedProductsV3Resp.page, serialDescriptor);
            }
            if (composite.y(serialDescriptor) || paginatedProductsV3Resp.pageSize != 30) {
                composite.s(3, paginatedProductsV3Resp.pageSize, serialDescriptor);
            }
            if (composite.y(serialDescriptor) || paginatedProductsV3Resp.hasMore) {
                composite.p(serialDescriptor, 4, paginatedProductsV3Resp.hasMore);
            }
            composite.x(serialDescriptor);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return m0_2.b;
        }

        @Override
        public void serialize(Encoder encoder, Object obj) {
            // Casts and delegates to the typed overload; any other object type throws
            // ClassCastException.
            serialize(encoder, (PaginatedProductsV3Resp) obj);
        }
    }

    public static final class Companion {
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }

    // Each bit of seenFields marks a property that was present; missing ones take their defaults.
    public PaginatedProductsV3Resp(int seenFields, List list, int totalCount, int page, int pageSize, boolean hasMore) {
        // Example: seenFields 0x19 (bits 1, 8 and 16) keeps list, pageSize and hasMore from the
        // arguments, while totalCount becomes 0 and page becomes 1.
        this.items = (seenFields & 1) == 0 ? t_2.e : list;
        if ((seenFields & 2) == 0) {
            this.totalCount = 0;
        } else {
            this.totalCount = totalCount;
        }
        if ((seenFields & 4) == 0) {
            this.page = 1;
        } else {
            this.page = page;
        }
        if ((seenFields & 8) == 0) {
            this.pageSize = 30;
        } else {
            this.pageSize = pageSize;
        }
        if ((seenFields & 0x10) == 0) {
            this.hasMore = false;
            return;
        }
        this.hasMore = hasMore;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PaginatedProductsV3Resp)) {
            return false;
        }
        PaginatedProductsV3Resp paginatedProductsV3Resp = (PaginatedProductsV3Resp) obj;
        if (!t7.j_2.a(this.items, paginatedProductsV3Resp.items)) {
            return false;
        }
        if (this.totalCount != paginatedProductsV3Resp.totalCount) {
            return false;
        }
        if (this.page != paginatedProductsV3Resp.page) {
            return false;
        }
        if (this.pageSize != paginatedProductsV3Resp.pageSize) {
            return false;
        }
        return this.hasMore == paginatedProductsV3Resp.hasMore;
    }

    @Override
    public final int hashCode() {
        // Folds items, totalCount, page and pageSize through m.h_2.a with 31 at each step, then
        // adds hasMore's hash.
        return Boolean.hashCode(this.hasMore) + m.h_2.a(this.pageSize, m.h_2.a(this.page, m.h_2.a(this.totalCount, this.items.hashCode() * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        // Prints the fields in descriptor order under their Java names.
        return "PaginatedProductsV3Resp(items=" + this.items + ", totalCount=" + this.totalCount + ", page=" + this.page + ", pageSize=" + this.pageSize + ", hasMore=" + this.hasMore + ")";
    }
}
