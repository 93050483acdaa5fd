/*
 * Holds one page of competitor entries together with paging data (total count, page number, page
 * size and a has-more flag), and converts it to and from a five-element serialized form. The
 * nested $serializer builds a descriptor whose element order (items, total_count, page, page_size,
 * has_more) fixes the indexes that deserialize and serialize both use. deserialize gathers
 * whichever elements arrive, records each one in a bit mask and passes both to the mask-taking
 * constructor, which supplies defaults for the rest. serialize skips elements equal to those same
 * defaults unless the encoder's y check asks for them, so an omitted element reads back as its
 * default. Companion.serializer hands out the single serializer instance.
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

public final class PaginatedCompetitorsV3Resp {
    public static final Companion Companion = new Companion();
    /**
     * Only slot 0 is filled: it wraps CompetitorViewDto's serializer for the items element. The
     * four scalar slots stay null because childSerializers, deserialize and serialize handle them
     * directly and never read those slots.
     */
    public static final KSerializer[] fieldSerializers = {new s8.c_2(CompetitorViewDto.$serializer.INSTANCE), null, null, null, null};
    /**
     * Set to t_2.e whenever the items element is absent from the input.
     */
    public final List items;
    /**
     * page defaults to 1 and pageSize to 30 when absent. The field order here differs from the
     * descriptor order, so element indexes must be taken from the descriptor and not from this
     * list.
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
            // The count of 5 must agree with the five l calls below and with the index cases in
            // deserialize and serialize. The order of the l calls gives "items" index 0 and
            // "has_more" index 4.
            o0_2 generatedDescriptor = new o0_2("com.jalvolix.torob.catalog.PaginatedCompetitorsV3Resp", $serializer, 5);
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
            return new KSerializer[]{kSerializer, intSerializer, intSerializer, intSerializer, s8.f_2.a};
        }

        @Override
        public final PaginatedCompetitorsV3Resp deserialize(Decoder decoder) {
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
                    // The previous list value is passed back into r along with the element
                    // serializer, so a repeated items element is given the earlier result.
                    list = (List) composite.r(serialDescriptor, 0, kSerializerArr[0], list);
                    seenFields |= 1;
                }
            }
            composite.n(serialDescriptor);
            // The arguments follow the constructor's order (list, totalCount, page, pageSize,
            // hasMore), not the order of the field declarations.
            return new PaginatedCompetitorsV3Resp(seenFields, list, totalCount, page, pageSize, hasMore);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        /**
         * Writes elements in index order 0 to 4. Each element is written only when composite.y
         * returns true or the value differs from the constructor default (t_2.e, 0, 1, 30, false).
         * For example, page 1 with pageSize 50 writes page_size but leaves out page unless y is
         * true.
         */
        public final void serialize(Encoder encoder, PaginatedCompetitorsV3Resp paginatedCompetitorsV3Resp) {
            t7.j_2.f(encoder, "encoder");
            t7.j_2.f(paginatedCompetitorsV3Resp, "value");
            SerialDescriptor serialDescriptor = descriptor;
            u8.q_2 composite = encoder.a(serialDescriptor);
            KSerializer[] kSerializerArr = fieldSerializers;
            if (composite.y(serialDescriptor) || !t7.j_2.a(paginatedCompetitorsV3Resp.items, t_2.e)) {
                composite.v(serialDescriptor, 0, kSerializerArr[0], paginatedCompetitorsV3Resp.items);
            }
            if (composite.y(serialDescriptor) || paginatedCompetitorsV3Resp.totalCount != 0) {
                composite.s(1, paginatedCompetitorsV3Resp.totalCount, serialDescriptor);
            }
            if (composite.y(serialDescriptor) || paginatedCompetitorsV3Resp.page != 1) {
                composite.s(2, paginatedCompetitorsV3Resp.page, serialDescriptor);
            }
            if (composite.y(serialDescriptor) || paginatedCompetitorsV3Resp.pageSize != 30) {
                composite.s(3, paginatedCompetitorsV3Resp.pageSize, serialDescriptor);
            }
            if (composite.y(serialDescriptor) || paginatedCompetitorsV3Resp.hasMore) {
                composite.p(serialDescriptor, 4, paginatedCompetitorsV3Resp.hasMore);
            }
            composite.x(serialDescriptor);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return m0_2.b;
        }

        @Override
        public void serialize(Encoder encoder, Object obj) {
            // Bridges the untyped entry point to the typed overload; an object of any other type
            // fails the cast with ClassCastException.
            serialize(encoder, (PaginatedCompetitorsV3Resp) obj);
        }
    }

    public static final class Companion {
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }

    // Each bit of seenFields marks a property that was present; missing ones take their defaults.
    public PaginatedCompetitorsV3Resp(int seenFields, List list, int totalCount, int page, int pageSize, boolean hasMore) {
        // Example: seenFields 5 (binary 00101) keeps list and page from the arguments and gives
        // totalCount 0, pageSize 30 and hasMore false. The bit values must stay in step with those
        // set in deserialize.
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
        if (!(obj instanceof PaginatedCompetitorsV3Resp)) {
            return false;
        }
        PaginatedCompetitorsV3Resp paginatedCompetitorsV3Resp = (PaginatedCompetitorsV3Resp) obj;
        if (!t7.j_2.a(this.items, paginatedCompetitorsV3Resp.items)) {
            return false;
        }
        if (this.totalCount != paginatedCompetitorsV3Resp.totalCount) {
            return false;
        }
        if (this.page != paginatedCompetitorsV3Resp.page) {
            return false;
        }
        if (this.pageSize != paginatedCompetitorsV3Resp.pageSize) {
            return false;
        }
        return this.hasMore == paginatedCompetitorsV3Resp.hasMore;
    }

    @Override
    public final int hashCode() {
        // hasMore is added last to a nested fold over pageSize, page, totalCount and items. Each
        // step passes 31, so the hash covers the same five fields that equals compares.
        return Boolean.hashCode(this.hasMore) + m.h_2.a(this.pageSize, m.h_2.a(this.page, m.h_2.a(this.totalCount, this.items.hashCode() * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        // Lists the fields in descriptor order, using the Java field names rather than the
        // serialized element names.
        return "PaginatedCompetitorsV3Resp(items=" + this.items + ", totalCount=" + this.totalCount + ", page=" + this.page + ", pageSize=" + this.pageSize + ", hasMore=" + this.hasMore + ")";
    }
}
