/*
 * Implements the ListingDao contract on top of a Room database for the `listing` table and its
 * joins with `product` and `shop`. The constructor builds two insert adapters and five reusable
 * update and delete statements once, against the same database, and the write methods reuse them.
 * Every write runs on a coroutine through CoroutinesRoom.execute and wraps its statement in begin,
 * setTransactionSuccessful and end, so an exception before the success mark rolls the change back.
 * Reads are of two kinds. One-shot suspend reads bind into a pooled RoomSQLiteQuery and release it
 * after one run. Flow reads keep their query alive and re-run it whenever a watched table changes.
 * Cursor columns are mapped into row types by position, or by name for `SELECT *`.
 */
package com.jalvolix.torob.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ListingDao_Impl implements ListingDao {
  // The single database handle behind every adapter, shared statement, transaction and observed
  // query in this class; the Flows use it to learn which table changes should trigger a re-query.
  private final RoomDatabase __db;

  // Insert adapter using `INSERT OR IGNORE`: a row that hits a uniqueness or key conflict is
  // skipped rather than failing, and insertAndReturnId then reports -1 instead of a row id.
  private final EntityInsertionAdapter<ListingEntity> __insertionAdapterOfListingEntity;

  // Insert adapter using `INSERT OR REPLACE`: on a key or uniqueness conflict, SQLite deletes the
  // existing row and writes this one in its place. It is used only by insertAll.
  private final EntityInsertionAdapter<ListingEntity> __insertionAdapterOfListingEntity_1;

  // The statements below are compiled once and handed out by acquire; each caller must release the
  // statement it acquired so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateOffer;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSnapshot;

  private final SharedSQLiteStatement __preparedStmtOfSetCostPrice;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCompetitorsForProduct;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByShop;

  // All adapters and shared statements are bound to the same database passed in here. Their SQL is
  // only supplied through createQuery, which the Room base classes call when they need a compiled
  // statement.
  public ListingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfListingEntity = new EntityInsertionAdapter<ListingEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that has not been stored yet gets
        // its key from the database. For example, id 0 inserts with a new key, while id 42 inserts
        // as 42, or is skipped under IGNORE if 42 already exists.
        return "INSERT OR IGNORE INTO `listing` (`id`,`shopId`,`productId`,`prk`,`price`,`priceText`,`isAvailable`,`costPrice`,`rank`,`sellersCount`,`lowestPrice`,`anyCompetitorUnderCost`,`lastFetchedAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ListingEntity entity) {
        // Parameter positions 1 to 14 must follow the column list in createQuery exactly. Adding
        // or reordering a column means changing both places, and the REPLACE adapter below as
        // well.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getShopId());
        statement.bindLong(3, entity.getProductId());
        statement.bindString(4, entity.getPrk());
        // Nullable Long fields go through bindNull so the column stores SQL NULL. Passing a null
        // Long to bindLong would unbox it and throw NullPointerException.
        if (entity.getPrice() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getPrice());
        }
        if (entity.getPriceText() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPriceText());
        }
        // Booleans are stored as integers 1 and 0. The read paths turn them back with `!= 0`.
        final int _tmp = entity.isAvailable() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getCostPrice() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getCostPrice());
        }
        if (entity.getRank() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getRank());
        }
        if (entity.getSellersCount() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getSellersCount());
        }
        // lowestPrice is stored as given. setCostPrice later compares it against costPrice when it
        // recomputes anyCompetitorUnderCost.
        if (entity.getLowestPrice() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getLowestPrice());
        }
        final int _tmp_1 = entity.getAnyCompetitorUnderCost() ? 1 : 0;
        statement.bindLong(12, _tmp_1);
        // Both timestamps are primitive longs and are always bound, never NULL.
        statement.bindLong(13, entity.getLastFetchedAt());
        statement.bindLong(14, entity.getUpdatedAt());
      }
    };
    this.__insertionAdapterOfListingEntity_1 = new EntityInsertionAdapter<ListingEntity>(__db) {
      @Override
      protected String createQuery() {
        // Same columns and nullif id handling as the IGNORE adapter. The only difference is the
        // conflict clause, so an existing row with a matching key is overwritten in full,
        // including costPrice and the snapshot fields.
        return "INSERT OR REPLACE INTO `listing` (`id`,`shopId`,`productId`,`prk`,`price`,`priceText`,`isAvailable`,`costPrice`,`rank`,`sellersCount`,`lowestPrice`,`anyCompetitorUnderCost`,`lastFetchedAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ListingEntity entity) {
        // Binding layout matches the IGNORE adapter position for position; keep the two in sync.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getShopId());
        statement.bindLong(3, entity.getProductId());
        statement.bindString(4, entity.getPrk());
        if (entity.getPrice() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getPrice());
        }
        if (entity.getPriceText() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPriceText());
        }
        final int _tmp = entity.isAvailable() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getCostPrice() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getCostPrice());
        }
        if (entity.getRank() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getRank());
        }
        if (entity.getSellersCount() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getSellersCount());
        }
        if (entity.getLowestPrice() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getLowestPrice());
        }
        final int _tmp_1 = entity.getAnyCompetitorUnderCost() ? 1 : 0;
        statement.bindLong(12, _tmp_1);
        statement.bindLong(13, entity.getLastFetchedAt());
        statement.bindLong(14, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfUpdateOffer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates only the offer fields (prk, price, priceText, isAvailable) and the two
        // timestamps. costPrice, rank, sellersCount, lowestPrice and anyCompetitorUnderCost keep
        // their stored values.
        final String _query = "\n"
                + "        UPDATE listing SET\n"
                + "            prk = ?,\n"
                + "            price = ?,\n"
                + "            priceText = ?,\n"
                + "            isAvailable = ?,\n"
                + "            lastFetchedAt = ?,\n"
                + "            updatedAt = ?\n"
                + "        WHERE id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSnapshot = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates only the competition snapshot fields and the timestamps. The under-cost flag is
        // written as supplied by the caller and is not recomputed here.
        final String _query = "\n"
                + "        UPDATE listing SET\n"
                + "            rank = ?,\n"
                + "            sellersCount = ?,\n"
                + "            lowestPrice = ?,\n"
                + "            anyCompetitorUnderCost = ?,\n"
                + "            lastFetchedAt = ?,\n"
                + "            updatedAt = ?\n"
                + "        WHERE id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSetCostPrice = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the cost and recomputes the flag in the same statement from the row's stored
        // lowestPrice. With cost 100 and lowestPrice 90 the flag becomes 1. With lowestPrice 100
        // it becomes 0, because the comparison is strict. A NULL cost or a NULL lowestPrice also
        // gives 0.
        final String _query = "\n"
                + "        UPDATE listing SET\n"
                + "            costPrice = ?,\n"
                + "            anyCompetitorUnderCost = CASE\n"
                + "                WHEN ? IS NOT NULL AND lowestPrice IS NOT NULL AND lowestPrice < ? THEN 1\n"
                + "                ELSE 0\n"
                + "            END\n"
                + "        WHERE id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCompetitorsForProduct = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every listing of one product except those belonging to the given shop.
        final String _query = "DELETE FROM listing WHERE productId = ? AND shopId != ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByShop = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes all listings of one shop, whatever the product.
        final String _query = "DELETE FROM listing WHERE shopId = ?";
        return _query;
      }
    };
  }

  // Resolves with the row id returned by the IGNORE adapter, or -1 when the row was skipped
  // because of a conflict. The `true` argument runs the callable in Room's transaction context.
  @Override
  public Object insertIgnore(final ListingEntity listing, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The explicit transaction makes the insert atomic; endTransaction in finally commits only
        // if setTransactionSuccessful was reached.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfListingEntity.insertAndReturnId(listing);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts or replaces every element of the list inside one transaction. If any element throws,
  // the success mark is never set and the earlier elements are rolled back too. An empty list
  // commits an empty transaction.
  @Override
  public Object insertAll(final List<ListingEntity> listings,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfListingEntity_1.insert(listings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The upsert logic lives in the interface's default implementation, which receives this
  // instance. Wrapping it in withTransaction means any DAO calls it makes on that instance, such
  // as lookups, inserts or updates, share one transaction and are committed or rolled back
  // together.
  @Override
  public Object upsertListing(final long shopId, final long productId, final String prk,
      final Long price, final String priceText, final boolean isAvailable,
      final Continuation<? super Long> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ListingDao.DefaultImpls.upsertListing(ListingDao_Impl.this, shopId, productId, prk, price, priceText, isAvailable, __cont), $completion);
  }

  // Writes a fresh offer for one listing by id. The single `at` value becomes both lastFetchedAt
  // and updatedAt. If no row has that id, the update changes nothing and no error is raised.
  @Override
  public Object updateOffer(final long id, final String prk, final Long price,
      final String priceText, final boolean isAvailable, final long at,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The acquired statement is shared across calls. The outer finally returns it to the pool
        // after the transaction has ended, whether or not the update succeeded.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOffer.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, prk);
        _argIndex = 2;
        if (price == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, price);
        }
        _argIndex = 3;
        if (priceText == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, priceText);
        }
        _argIndex = 4;
        final int _tmp = isAvailable ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 5;
        // Positions 5 and 6 both receive `at`, so a call with at = 1000 leaves lastFetchedAt =
        // updatedAt = 1000.
        _stmt.bindLong(_argIndex, at);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, at);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count returned here is discarded; callers cannot tell whether the
            // id existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateOffer.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores a competition snapshot for one listing. A null rank or sellersCount is stored as NULL,
  // which the filtered view treats as unranked, or as zero sellers for the competitor buckets.
  @Override
  public Object updateSnapshot(final long id, final Integer rank, final Integer sellersCount,
      final Long lowestPrice, final boolean underCost, final long at,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSnapshot.acquire();
        int _argIndex = 1;
        // A NULL rank also leaves the row out of observeUniqueRanks and observeShopListingStats,
        // since both filter on `rank IS NOT NULL`.
        if (rank == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, rank);
        }
        _argIndex = 2;
        if (sellersCount == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, sellersCount);
        }
        _argIndex = 3;
        if (lowestPrice == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, lowestPrice);
        }
        _argIndex = 4;
        // underCost is taken as given. It is not checked against costPrice or lowestPrice here,
        // unlike in setCostPrice.
        final int _tmp = underCost ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, at);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, at);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSnapshot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Changes the cost of one listing and refreshes its under-cost flag in a single statement, so
  // the two never disagree after this call. Passing null clears the cost and forces the flag to 0.
  @Override
  public Object setCostPrice(final long id, final Long cost,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetCostPrice.acquire();
        int _argIndex = 1;
        // The same cost fills three placeholders: the new costPrice, the IS NOT NULL test and the
        // lowestPrice comparison. SQL `?` markers are separate parameters even when they carry the
        // same value.
        if (cost == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, cost);
        }
        _argIndex = 2;
        if (cost == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, cost);
        }
        _argIndex = 3;
        if (cost == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, cost);
        }
        _argIndex = 4;
        // Position 4 is the WHERE id; it must come last to match the placeholder order in the
        // query.
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetCostPrice.release(_stmt);
        }
      }
    }, $completion);
  }

  // Keeps only myShopId's listing for the product and deletes every other shop's listing of it, in
  // one transaction.
  @Override
  public Object deleteCompetitorsForProduct(final long productId, final long myShopId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCompetitorsForProduct.acquire();
        int _argIndex = 1;
        // productId fills the first placeholder and myShopId the `shopId != ?` one; swapping them
        // would delete the wrong rows.
        _stmt.bindLong(_argIndex, productId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, myShopId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteCompetitorsForProduct.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the listings of one shop in one statement and one transaction.
  @Override
  public Object deleteByShop(final long shopId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByShop.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, shopId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByShop.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits, on each change to `listing` or `product`, one shop's listings joined with their
  // products. The result is filtered by name text, category, the under-cost flag, a
  // competitor-count bucket and a rank bucket, and ordered by sortKey. A bucket or sort string
  // that matches none of the literals in the SQL gives an empty list for buckets, and plain name
  // order for sort.
  @Override
  public Flow<List<ShopProductRow>> observeFiltered(final long shopId, final String q,
      final String category, final String sortKey, final boolean underCostOnly,
      final String competitorBucket, final String rankBucket) {
    // Each optional filter has the form `(? = neutral OR condition)`, so one fixed statement
    // serves every combination of filters. A null or empty q disables the name filter. Otherwise
    // it is a substring LIKE match, and `%` or `_` inside q act as wildcards. A null category
    // disables the category match, and underCostOnly false disables the flag test.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            l.id                       AS listingId,\n"
            + "            p.id                       AS productId,\n"
            + "            p.randomKey                AS randomKey,\n"
            + "            p.name                     AS name,\n"
            + "            p.category                 AS category,\n"
            + "            p.imageUrl                 AS imageUrl,\n"
            + "            p.webUrl                   AS webUrl,\n"
            + "            l.price                    AS price,\n"
            + "            l.priceText                AS priceText,\n"
            + "            l.isAvailable              AS isAvailable,\n"
            + "            l.costPrice                AS costPrice,\n"
            + "            l.rank                     AS rank,\n"
            + "            l.sellersCount             AS sellersCount,\n"
            + "            l.lowestPrice              AS lowestPrice,\n"
            + "            l.anyCompetitorUnderCost   AS anyCompetitorUnderCost,\n"
            + "            l.lastFetchedAt            AS lastFetchedAt\n"
            + "        FROM listing l\n"
            + "        INNER JOIN product p ON p.id = l.productId\n"
            + "        WHERE l.shopId = ?\n"
            + "          AND (? IS NULL OR ? = '' OR p.name LIKE '%' || ? || '%')\n"
            + "          AND (? IS NULL OR p.category = ?)\n"
            + "          AND (? = 0 OR l.anyCompetitorUnderCost = 1)\n"
            + "          AND (\n"
            + "            ? = 'all'\n"
            + "            OR (? = 'none'     AND COALESCE(l.sellersCount, 0) = 0)\n"
            + "            OR (? = 'low'      AND l.sellersCount BETWEEN 1 AND 5)\n"
            + "            OR (? = 'medium'   AND l.sellersCount BETWEEN 6 AND 10)\n"
            + "            OR (? = 'high'     AND l.sellersCount BETWEEN 11 AND 20)\n"
            + "            OR (? = 'veryHigh' AND l.sellersCount >= 21)\n"
            + "          )\n"
            + "          AND (\n"
            + "            ? = 'all'\n"
            + "            OR (? = 'unranked' AND l.rank IS NULL)\n"
            + "            OR (? = 'unavailable'  AND l.isAvailable = 0)\n"
            + "            OR (? = 'noCompetitor' AND l.isAvailable = 1 AND COALESCE(l.sellersCount,0) = 1)\n"
            + "            OR (? = 'r1'    AND l.isAvailable = 1 AND l.sellersCount > 1 AND l.rank = 1)\n"
            + "            OR (? = 'r2'    AND l.isAvailable = 1 AND l.sellersCount > 1 AND l.rank = 2)\n"
            + "            OR (? = 'r3'    AND l.isAvailable = 1 AND l.sellersCount > 1 AND l.rank = 3)\n"
            + "            OR (? = 'r4'    AND l.isAvailable = 1 AND l.sellersCount > 1 AND l.rank = 4)\n"
            + "            OR (? = 'r5_10' AND l.isAvailable = 1 AND l.sellersCount > 1 AND l.rank BETWEEN 5 AND 10)\n"
            + "            OR (? = 'r10+'  AND l.isAvailable = 1 AND l.sellersCount > 1 AND l.rank > 10)\n"
            + "            OR (? = 'worse3'   AND l.rank > 3)\n"
            + "            OR (? = 'r1_5'     AND l.rank BETWEEN 1 AND 5)\n"
            + "            OR (? = 'r6_10'    AND l.rank BETWEEN 6 AND 10)\n"
            + "            OR (? = 'r11_20'   AND l.rank BETWEEN 11 AND 20)\n"
            + "            OR (? = 'r21_50'   AND l.rank BETWEEN 21 AND 50)\n"
            + "            OR (? = 'r50+'     AND l.rank > 50)\n"
            + "          )\n"
            + "        ORDER BY\n"
            + "            l.isAvailable DESC,\n"
            + "            CASE WHEN ? = 'rank' THEN l.rank END IS NULL,\n"
            + "            CASE WHEN ? = 'rank' THEN l.rank END ASC,\n"
            + "            CASE WHEN ? = 'price' THEN l.price END IS NULL,\n"
            + "            CASE WHEN ? = 'price' THEN l.price END ASC,\n"
            + "            CASE WHEN ? = 'priceDesc' THEN l.price END DESC,\n"
            + "            CASE WHEN ? = 'updatedAsc' THEN l.lastFetchedAt END ASC,\n"
            + "            CASE WHEN ? = 'updatedDesc' THEN l.lastFetchedAt END DESC,\n"
            + "            CASE WHEN ? = 'name' OR ? = 'rank' THEN p.name END ASC,\n"
            + "            p.name ASC\n"
            + "    ";
    // 38 placeholders: shopId (1), q (3), category (2), underCostOnly (1), competitorBucket (6),
    // rankBucket (16) and sortKey (9). The binds below fill them in that order, so any edit to the
    // SQL must keep these counts and positions aligned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 38);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    // q fills all three of its placeholders the same way: the IS NULL test, the empty-string test
    // and the LIKE pattern.
    if (q == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, q);
    }
    _argIndex = 3;
    if (q == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, q);
    }
    _argIndex = 4;
    if (q == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, q);
    }
    _argIndex = 5;
    if (category == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, category);
    }
    _argIndex = 6;
    if (category == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, category);
    }
    _argIndex = 7;
    // The flag is bound as 1 or 0 because the SQL compares it with `? = 0`.
    final int _tmp = underCostOnly ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 8;
    // The bucket and sort strings go through bindString with no null branch, unlike q and
    // category, so these parameters are expected to be non-null.
    _statement.bindString(_argIndex, competitorBucket);
    _argIndex = 9;
    _statement.bindString(_argIndex, competitorBucket);
    _argIndex = 10;
    _statement.bindString(_argIndex, competitorBucket);
    _argIndex = 11;
    _statement.bindString(_argIndex, competitorBucket);
    _argIndex = 12;
    _statement.bindString(_argIndex, competitorBucket);
    _argIndex = 13;
    _statement.bindString(_argIndex, competitorBucket);
    _argIndex = 14;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 15;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 16;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 17;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 18;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 19;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 20;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 21;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 22;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 23;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 24;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 25;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 26;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 27;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 28;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 29;
    _statement.bindString(_argIndex, rankBucket);
    _argIndex = 30;
    // Positions 30–38 follow the order in which sortKey appears in ORDER BY; the last two both
    // feed the `name OR rank` term.
    _statement.bindString(_argIndex, sortKey);
    _argIndex = 31;
    _statement.bindString(_argIndex, sortKey);
    _argIndex = 32;
    _statement.bindString(_argIndex, sortKey);
    _argIndex = 33;
    _statement.bindString(_argIndex, sortKey);
    _argIndex = 34;
    _statement.bindString(_argIndex, sortKey);
    _argIndex = 35;
    _statement.bindString(_argIndex, sortKey);
    _argIndex = 36;
    _statement.bindString(_argIndex, sortKey);
    _argIndex = 37;
    _statement.bindString(_argIndex, sortKey);
    _argIndex = 38;
    _statement.bindString(_argIndex, sortKey);
    // createFlow watches the `listing` and `product` tables and re-runs the callable after changes
    // to either one. The `false` flag reads outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"listing","product"}, new Callable<List<ShopProductRow>>() {
      @Override
      public List<ShopProductRow> call() throws Exception {
        // The same bound statement is queried again on every emission; only the cursor is per-run
        // and is closed in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list up front. Columns are then read by position 0–15, matching the
          // SELECT aliases in order.
          final List<ShopProductRow> _result = new ArrayList<ShopProductRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ShopProductRow _item;
            final long _tmpListingId;
            _tmpListingId = _cursor.getLong(0);
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(1);
            final String _tmpRandomKey;
            // randomKey and name are read without a null check, so those product columns are
            // expected to be non-null.
            _tmpRandomKey = _cursor.getString(2);
            final String _tmpName;
            _tmpName = _cursor.getString(3);
            final String _tmpCategory;
            if (_cursor.isNull(4)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(4);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(5)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(5);
            }
            final String _tmpWebUrl;
            if (_cursor.isNull(6)) {
              _tmpWebUrl = null;
            } else {
              _tmpWebUrl = _cursor.getString(6);
            }
            final Long _tmpPrice;
            if (_cursor.isNull(7)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getLong(7);
            }
            final String _tmpPriceText;
            if (_cursor.isNull(8)) {
              _tmpPriceText = null;
            } else {
              _tmpPriceText = _cursor.getString(8);
            }
            final boolean _tmpIsAvailable;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(9);
            // Stored 0/1 back to boolean; any non-zero value counts as true.
            _tmpIsAvailable = _tmp_1 != 0;
            final Long _tmpCostPrice;
            if (_cursor.isNull(10)) {
              _tmpCostPrice = null;
            } else {
              _tmpCostPrice = _cursor.getLong(10);
            }
            final Integer _tmpRank;
            if (_cursor.isNull(11)) {
              _tmpRank = null;
            } else {
              _tmpRank = _cursor.getInt(11);
            }
            final Integer _tmpSellersCount;
            if (_cursor.isNull(12)) {
              _tmpSellersCount = null;
            } else {
              _tmpSellersCount = _cursor.getInt(12);
            }
            final Long _tmpLowestPrice;
            if (_cursor.isNull(13)) {
              _tmpLowestPrice = null;
            } else {
              _tmpLowestPrice = _cursor.getLong(13);
            }
            final boolean _tmpAnyCompetitorUnderCost;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(14);
            _tmpAnyCompetitorUnderCost = _tmp_2 != 0;
            final long _tmpLastFetchedAt;
            _tmpLastFetchedAt = _cursor.getLong(15);
            // Constructor argument order follows ShopProductRow's parameters, which here happen to
            // mirror the SELECT order.
            _item = new ShopProductRow(_tmpListingId,_tmpProductId,_tmpRandomKey,_tmpName,_tmpCategory,_tmpImageUrl,_tmpWebUrl,_tmpPrice,_tmpPriceText,_tmpIsAvailable,_tmpCostPrice,_tmpRank,_tmpSellersCount,_tmpLowestPrice,_tmpAnyCompetitorUnderCost,_tmpLastFetchedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement must survive every re-query of the Flow, so it is returned to the pool only
      // when this callable is finalized, not after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns one shop's listings with the keys a refresh needs, worst-covered first. Rows that
  // never got a sellersCount sort first (`IS NULL DESC` puts 1 before 0), then the oldest
  // lastFetchedAt, then the lowest id. For example, rows (NULL, t=50), (3, t=10) and (2, t=10,
  // lower id) come out in that order.
  @Override
  public Object listForSync(final long shopId,
      final Continuation<? super List<ListingSyncRow>> $completion) {
    final String _sql = "\n"
            + "        SELECT l.id AS listingId, l.productId, p.randomKey, l.prk, l.costPrice\n"
            + "        FROM listing l\n"
            + "        INNER JOIN product p ON p.id = l.productId\n"
            + "        WHERE l.shopId = ?\n"
            + "        ORDER BY l.sellersCount IS NULL DESC, l.lastFetchedAt ASC, l.id ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    // The cancellation signal lets Room abort the running query if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ListingSyncRow>>() {
      @Override
      public List<ListingSyncRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ListingSyncRow> _result = new ArrayList<ListingSyncRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ListingSyncRow _item;
            final long _tmpListingId;
            _tmpListingId = _cursor.getLong(0);
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(1);
            final String _tmpRandomKey;
            _tmpRandomKey = _cursor.getString(2);
            final String _tmpPrk;
            _tmpPrk = _cursor.getString(3);
            final Long _tmpCostPrice;
            if (_cursor.isNull(4)) {
              _tmpCostPrice = null;
            } else {
              _tmpCostPrice = _cursor.getLong(4);
            }
            _item = new ListingSyncRow(_tmpListingId,_tmpProductId,_tmpRandomKey,_tmpPrk,_tmpCostPrice);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // One-shot query: the pooled statement is released right after the cursor is closed,
          // unlike the Flow variants.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same projection and order as listForSync, limited to the given listing ids, and only those
  // that belong to shopId. Ids from other shops or ids that don't exist are dropped silently.
  // Duplicate ids do not duplicate rows. An empty list produces `IN ()`, which SQLite accepts and
  // which matches nothing.
  @Override
  public Object listForSyncSubset(final long shopId, final List<Long> listingIds,
      final Continuation<? super List<ListingSyncRow>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT l.id AS listingId, l.productId, p.randomKey, l.prk, l.costPrice");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM listing l");
    _stringBuilder.append("\n");
    _stringBuilder.append("        INNER JOIN product p ON p.id = l.productId");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE l.shopId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND l.id IN (");
    final int _inputSize = listingIds.size();
    // Appends one `?` per id, comma-separated. The number of ids plus one must stay within
    // SQLite's host-parameter limit, or the statement fails to prepare.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY l.sellersCount IS NULL DESC, l.lastFetchedAt ASC, l.id ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // One slot for shopId plus one per id. For ids [5, 9] that is 3 arguments, bound at positions
    // 1, 2 and 3.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    // Ids are bound in list order starting at position 2. Unboxing means a null element would
    // throw here.
    for (long _item : listingIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ListingSyncRow>>() {
      @Override
      public List<ListingSyncRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ListingSyncRow> _result = new ArrayList<ListingSyncRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ListingSyncRow _item_1;
            final long _tmpListingId;
            _tmpListingId = _cursor.getLong(0);
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(1);
            final String _tmpRandomKey;
            _tmpRandomKey = _cursor.getString(2);
            final String _tmpPrk;
            _tmpPrk = _cursor.getString(3);
            final Long _tmpCostPrice;
            if (_cursor.isNull(4)) {
              _tmpCostPrice = null;
            } else {
              _tmpCostPrice = _cursor.getLong(4);
            }
            _item_1 = new ListingSyncRow(_tmpListingId,_tmpProductId,_tmpRandomKey,_tmpPrk,_tmpCostPrice);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // COUNT(*) always returns exactly one row, so the else branch giving 0 only covers an empty
  // cursor; a shop with no listings yields 0 from the query itself.
  @Override
  public Object countForShop(final long shopId, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM listing WHERE shopId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the sorted distinct non-null ranks of one shop, re-emitting on changes to `listing`. For
  // example, stored ranks 3, 1, 3 and NULL give [1, 3].
  @Override
  public Flow<List<Integer>> observeUniqueRanks(final long shopId) {
    final String _sql = "SELECT DISTINCT rank FROM listing WHERE shopId = ? AND rank IS NOT NULL ORDER BY rank ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"listing"}, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
            _item = _cursor.getInt(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits rank and fetch-time extremes over the shop's ranked listings only. Unranked rows affect
  // neither the ranks nor the oldest and newest fetch times.
  @Override
  public Flow<ShopListingStats> observeShopListingStats(final long shopId) {
    // An aggregate query without GROUP BY returns one row even when nothing matches, so a shop
    // with no ranked listings yields a ShopListingStats with all four fields null rather than a
    // null object.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            MIN(rank)            AS bestRank,\n"
            + "            MAX(rank)            AS worstRank,\n"
            + "            MIN(lastFetchedAt)   AS oldestFetched,\n"
            + "            MAX(lastFetchedAt)   AS newestFetched\n"
            + "        FROM listing\n"
            + "        WHERE shopId = ? AND rank IS NOT NULL\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"listing"}, new Callable<ShopListingStats>() {
      @Override
      public ShopListingStats call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final ShopListingStats _result;
          // Every aggregate column can be NULL, which is why each one is checked before reading.
          if (_cursor.moveToFirst()) {
            final Integer _tmpBestRank;
            if (_cursor.isNull(0)) {
              _tmpBestRank = null;
            } else {
              _tmpBestRank = _cursor.getInt(0);
            }
            final Integer _tmpWorstRank;
            if (_cursor.isNull(1)) {
              _tmpWorstRank = null;
            } else {
              _tmpWorstRank = _cursor.getInt(1);
            }
            final Long _tmpOldestFetched;
            if (_cursor.isNull(2)) {
              _tmpOldestFetched = null;
            } else {
              _tmpOldestFetched = _cursor.getLong(2);
            }
            final Long _tmpNewestFetched;
            if (_cursor.isNull(3)) {
              _tmpNewestFetched = null;
            } else {
              _tmpNewestFetched = _cursor.getLong(3);
            }
            _result = new ShopListingStats(_tmpBestRank,_tmpWorstRank,_tmpOldestFetched,_tmpNewestFetched);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits every shop's listing of one product with that shop's details. Available offers come
  // first, then priced offers before unpriced ones (`IS NULL` orders 0 before 1), then ascending
  // price. For example, available at 200, available at 150, available unpriced and unavailable at
  // 100 sort as 150, 200, unpriced, 100.
  @Override
  public Flow<List<ProductSellerRow>> observeSellersForProduct(final long productId) {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            l.id              AS listingId,\n"
            + "            l.shopId          AS shopId,\n"
            + "            sh.externalId     AS shopExternalId,\n"
            + "            sh.displayName    AS shopName,\n"
            + "            sh.city           AS shopCity,\n"
            + "            sh.logoUrl        AS shopLogoUrl,\n"
            + "            sh.isMine         AS isMyShop,\n"
            + "            l.prk             AS prk,\n"
            + "            l.price           AS price,\n"
            + "            l.priceText       AS priceText,\n"
            + "            l.isAvailable     AS isAvailable\n"
            + "        FROM listing l\n"
            + "        INNER JOIN shop sh ON sh.id = l.shopId\n"
            + "        WHERE l.productId = ?\n"
            + "        ORDER BY l.isAvailable DESC, l.price IS NULL, l.price ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, productId);
    // Watches `listing` and `shop`, the two tables this query reads; `product` is not joined here.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"listing","shop"}, new Callable<List<ProductSellerRow>>() {
      @Override
      public List<ProductSellerRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ProductSellerRow> _result = new ArrayList<ProductSellerRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProductSellerRow _item;
            final long _tmpListingId;
            _tmpListingId = _cursor.getLong(0);
            final long _tmpShopId;
            _tmpShopId = _cursor.getLong(1);
            final String _tmpShopExternalId;
            // shopExternalId and shopName are read without a null check, so those shop columns are
            // expected to be non-null.
            _tmpShopExternalId = _cursor.getString(2);
            final String _tmpShopName;
            _tmpShopName = _cursor.getString(3);
            final String _tmpShopCity;
            if (_cursor.isNull(4)) {
              _tmpShopCity = null;
            } else {
              _tmpShopCity = _cursor.getString(4);
            }
            final String _tmpShopLogoUrl;
            if (_cursor.isNull(5)) {
              _tmpShopLogoUrl = null;
            } else {
              _tmpShopLogoUrl = _cursor.getString(5);
            }
            final boolean _tmpIsMyShop;
            final int _tmp;
            _tmp = _cursor.getInt(6);
            _tmpIsMyShop = _tmp != 0;
            final String _tmpPrk;
            _tmpPrk = _cursor.getString(7);
            final Long _tmpPrice;
            if (_cursor.isNull(8)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getLong(8);
            }
            final String _tmpPriceText;
            if (_cursor.isNull(9)) {
              _tmpPriceText = null;
            } else {
              _tmpPriceText = _cursor.getString(9);
            }
            final boolean _tmpIsAvailable;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(10);
            _tmpIsAvailable = _tmp_1 != 0;
            _item = new ProductSellerRow(_tmpListingId,_tmpShopId,_tmpShopExternalId,_tmpShopName,_tmpShopCity,_tmpShopLogoUrl,_tmpIsMyShop,_tmpPrk,_tmpPrice,_tmpPriceText,_tmpIsAvailable);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one listing by id and resolves with null when none exists. Because the query is
  // `SELECT *`, columns are found by name instead of position.
  @Override
  public Object byId(final long id, final Continuation<? super ListingEntity> $completion) {
    final String _sql = "SELECT * FROM listing WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ListingEntity>() {
      @Override
      public ListingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a named
          // column. These lookups run before moveToFirst, so they apply even when no row matches.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shopId");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfPrk = CursorUtil.getColumnIndexOrThrow(_cursor, "prk");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfPriceText = CursorUtil.getColumnIndexOrThrow(_cursor, "priceText");
          final int _cursorIndexOfIsAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailable");
          final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "costPrice");
          final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
          final int _cursorIndexOfSellersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sellersCount");
          final int _cursorIndexOfLowestPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "lowestPrice");
          final int _cursorIndexOfAnyCompetitorUnderCost = CursorUtil.getColumnIndexOrThrow(_cursor, "anyCompetitorUnderCost");
          final int _cursorIndexOfLastFetchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFetchedAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final ListingEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpShopId;
            _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
            final String _tmpPrk;
            _tmpPrk = _cursor.getString(_cursorIndexOfPrk);
            final Long _tmpPrice;
            if (_cursor.isNull(_cursorIndexOfPrice)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getLong(_cursorIndexOfPrice);
            }
            final String _tmpPriceText;
            if (_cursor.isNull(_cursorIndexOfPriceText)) {
              _tmpPriceText = null;
            } else {
              _tmpPriceText = _cursor.getString(_cursorIndexOfPriceText);
            }
            final boolean _tmpIsAvailable;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAvailable);
            _tmpIsAvailable = _tmp != 0;
            final Long _tmpCostPrice;
            if (_cursor.isNull(_cursorIndexOfCostPrice)) {
              _tmpCostPrice = null;
            } else {
              _tmpCostPrice = _cursor.getLong(_cursorIndexOfCostPrice);
            }
            final Integer _tmpRank;
            if (_cursor.isNull(_cursorIndexOfRank)) {
              _tmpRank = null;
            } else {
              _tmpRank = _cursor.getInt(_cursorIndexOfRank);
            }
            final Integer _tmpSellersCount;
            if (_cursor.isNull(_cursorIndexOfSellersCount)) {
              _tmpSellersCount = null;
            } else {
              _tmpSellersCount = _cursor.getInt(_cursorIndexOfSellersCount);
            }
            final Long _tmpLowestPrice;
            if (_cursor.isNull(_cursorIndexOfLowestPrice)) {
              _tmpLowestPrice = null;
            } else {
              _tmpLowestPrice = _cursor.getLong(_cursorIndexOfLowestPrice);
            }
            final boolean _tmpAnyCompetitorUnderCost;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnyCompetitorUnderCost);
            _tmpAnyCompetitorUnderCost = _tmp_1 != 0;
            final long _tmpLastFetchedAt;
            _tmpLastFetchedAt = _cursor.getLong(_cursorIndexOfLastFetchedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Argument order must follow ListingEntity's constructor, which mirrors the table
            // columns.
            _result = new ListingEntity(_tmpId,_tmpShopId,_tmpProductId,_tmpPrk,_tmpPrice,_tmpPriceText,_tmpIsAvailable,_tmpCostPrice,_tmpRank,_tmpSellersCount,_tmpLowestPrice,_tmpAnyCompetitorUnderCost,_tmpLastFetchedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the listing with this id, re-emitting on any change to `listing`. It emits null while
  // the row is absent, including after it is deleted.
  @Override
  public Flow<ListingEntity> observeById(final long id) {
    final String _sql = "SELECT * FROM listing WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"listing"}, new Callable<ListingEntity>() {
      @Override
      public ListingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shopId");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfPrk = CursorUtil.getColumnIndexOrThrow(_cursor, "prk");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfPriceText = CursorUtil.getColumnIndexOrThrow(_cursor, "priceText");
          final int _cursorIndexOfIsAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailable");
          final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "costPrice");
          final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
          final int _cursorIndexOfSellersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sellersCount");
          final int _cursorIndexOfLowestPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "lowestPrice");
          final int _cursorIndexOfAnyCompetitorUnderCost = CursorUtil.getColumnIndexOrThrow(_cursor, "anyCompetitorUnderCost");
          final int _cursorIndexOfLastFetchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFetchedAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final ListingEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpShopId;
            _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
            final String _tmpPrk;
            _tmpPrk = _cursor.getString(_cursorIndexOfPrk);
            final Long _tmpPrice;
            if (_cursor.isNull(_cursorIndexOfPrice)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getLong(_cursorIndexOfPrice);
            }
            final String _tmpPriceText;
            if (_cursor.isNull(_cursorIndexOfPriceText)) {
              _tmpPriceText = null;
            } else {
              _tmpPriceText = _cursor.getString(_cursorIndexOfPriceText);
            }
            final boolean _tmpIsAvailable;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAvailable);
            _tmpIsAvailable = _tmp != 0;
            final Long _tmpCostPrice;
            if (_cursor.isNull(_cursorIndexOfCostPrice)) {
              _tmpCostPrice = null;
            } else {
              _tmpCostPrice = _cursor.getLong(_cursorIndexOfCostPrice);
            }
            final Integer _tmpRank;
            if (_cursor.isNull(_cursorIndexOfRank)) {
              _tmpRank = null;
            } else {
              _tmpRank = _cursor.getInt(_cursorIndexOfRank);
            }
            final Integer _tmpSellersCount;
            if (_cursor.isNull(_cursorIndexOfSellersCount)) {
              _tmpSellersCount = null;
            } else {
              _tmpSellersCount = _cursor.getInt(_cursorIndexOfSellersCount);
            }
            final Long _tmpLowestPrice;
            if (_cursor.isNull(_cursorIndexOfLowestPrice)) {
              _tmpLowestPrice = null;
            } else {
              _tmpLowestPrice = _cursor.getLong(_cursorIndexOfLowestPrice);
            }
            final boolean _tmpAnyCompetitorUnderCost;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnyCompetitorUnderCost);
            _tmpAnyCompetitorUnderCost = _tmp_1 != 0;
            final long _tmpLastFetchedAt;
            _tmpLastFetchedAt = _cursor.getLong(_cursorIndexOfLastFetchedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new ListingEntity(_tmpId,_tmpShopId,_tmpProductId,_tmpPrk,_tmpPrice,_tmpPriceText,_tmpIsAvailable,_tmpCostPrice,_tmpRank,_tmpSellersCount,_tmpLowestPrice,_tmpAnyCompetitorUnderCost,_tmpLastFetchedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds a shop's listing of one product. If several rows match, only the first one the cursor
  // returns is mapped; if none match, the result is null.
  @Override
  public Object byShopAndProduct(final long shopId, final long productId,
      final Continuation<? super ListingEntity> $completion) {
    final String _sql = "SELECT * FROM listing WHERE shopId = ? AND productId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, productId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ListingEntity>() {
      @Override
      public ListingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shopId");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfPrk = CursorUtil.getColumnIndexOrThrow(_cursor, "prk");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfPriceText = CursorUtil.getColumnIndexOrThrow(_cursor, "priceText");
          final int _cursorIndexOfIsAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailable");
          final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "costPrice");
          final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
          final int _cursorIndexOfSellersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sellersCount");
          final int _cursorIndexOfLowestPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "lowestPrice");
          final int _cursorIndexOfAnyCompetitorUnderCost = CursorUtil.getColumnIndexOrThrow(_cursor, "anyCompetitorUnderCost");
          final int _cursorIndexOfLastFetchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFetchedAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final ListingEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpShopId;
            _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
            final String _tmpPrk;
            _tmpPrk = _cursor.getString(_cursorIndexOfPrk);
            final Long _tmpPrice;
            if (_cursor.isNull(_cursorIndexOfPrice)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getLong(_cursorIndexOfPrice);
            }
            final String _tmpPriceText;
            if (_cursor.isNull(_cursorIndexOfPriceText)) {
              _tmpPriceText = null;
            } else {
              _tmpPriceText = _cursor.getString(_cursorIndexOfPriceText);
            }
            final boolean _tmpIsAvailable;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAvailable);
            _tmpIsAvailable = _tmp != 0;
            final Long _tmpCostPrice;
            if (_cursor.isNull(_cursorIndexOfCostPrice)) {
              _tmpCostPrice = null;
            } else {
              _tmpCostPrice = _cursor.getLong(_cursorIndexOfCostPrice);
            }
            final Integer _tmpRank;
            if (_cursor.isNull(_cursorIndexOfRank)) {
              _tmpRank = null;
            } else {
              _tmpRank = _cursor.getInt(_cursorIndexOfRank);
            }
            final Integer _tmpSellersCount;
            if (_cursor.isNull(_cursorIndexOfSellersCount)) {
              _tmpSellersCount = null;
            } else {
              _tmpSellersCount = _cursor.getInt(_cursorIndexOfSellersCount);
            }
            final Long _tmpLowestPrice;
            if (_cursor.isNull(_cursorIndexOfLowestPrice)) {
              _tmpLowestPrice = null;
            } else {
              _tmpLowestPrice = _cursor.getLong(_cursorIndexOfLowestPrice);
            }
            final boolean _tmpAnyCompetitorUnderCost;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnyCompetitorUnderCost);
            _tmpAnyCompetitorUnderCost = _tmp_1 != 0;
            final long _tmpLastFetchedAt;
            _tmpLastFetchedAt = _cursor.getLong(_cursorIndexOfLastFetchedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new ListingEntity(_tmpId,_tmpShopId,_tmpProductId,_tmpPrk,_tmpPrice,_tmpPriceText,_tmpIsAvailable,_tmpCostPrice,_tmpRank,_tmpSellersCount,_tmpLowestPrice,_tmpAnyCompetitorUnderCost,_tmpLastFetchedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // For each product that both my shop and the competitor list, with the competitor's listing
  // available, emits my price, rank and snapshot next to their price. My own listing's
  // availability is not filtered.
  @Override
  public Flow<List<CompareRow>> observeCompare(final long myShopId, final long competitorShopId) {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            p.id             AS productId,\n"
            + "            p.name           AS name,\n"
            + "            p.category       AS category,\n"
            + "            p.imageUrl       AS imageUrl,\n"
            + "            p.webUrl         AS webUrl,\n"
            + "            myL.price        AS myPrice,\n"
            + "            myL.priceText    AS myPriceText,\n"
            + "            myL.lowestPrice  AS lowestPrice,\n"
            + "            myL.rank         AS myRank,\n"
            + "            myL.sellersCount AS sellersCount,\n"
            + "            theirL.price     AS theirPrice,\n"
            + "            theirL.priceText AS theirPriceText\n"
            + "        FROM listing myL\n"
            + "        INNER JOIN product p ON p.id = myL.productId\n"
            + "        INNER JOIN listing theirL ON theirL.productId = myL.productId AND theirL.shopId = ?\n"
            + "        WHERE myL.shopId = ?\n"
            + "          AND theirL.isAvailable = 1\n"
            + "        ORDER BY\n"
            + "            CASE WHEN myL.price IS NOT NULL AND theirL.price IS NOT NULL\n"
            + "                 THEN (myL.price - theirL.price) ELSE 0 END DESC,\n"
            + "            p.name ASC\n"
            + "    ";
    // competitorShopId is bound first because its placeholder, in the JOIN, appears before my
    // shop's placeholder in the WHERE.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, competitorShopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, myShopId);
    // Watches `listing` and `product`. The second listing alias reads the same table, so it needs
    // no separate entry.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"listing","product"}, new Callable<List<CompareRow>>() {
      @Override
      public List<CompareRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CompareRow> _result = new ArrayList<CompareRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CompareRow _item;
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            final String _tmpCategory;
            if (_cursor.isNull(2)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(2);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(3)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(3);
            }
            final String _tmpWebUrl;
            if (_cursor.isNull(4)) {
              _tmpWebUrl = null;
            } else {
              _tmpWebUrl = _cursor.getString(4);
            }
            final Long _tmpMyPrice;
            if (_cursor.isNull(5)) {
              _tmpMyPrice = null;
            } else {
              _tmpMyPrice = _cursor.getLong(5);
            }
            final String _tmpMyPriceText;
            if (_cursor.isNull(6)) {
              _tmpMyPriceText = null;
            } else {
              _tmpMyPriceText = _cursor.getString(6);
            }
            final Long _tmpLowestPrice;
            if (_cursor.isNull(7)) {
              _tmpLowestPrice = null;
            } else {
              _tmpLowestPrice = _cursor.getLong(7);
            }
            final Integer _tmpMyRank;
            if (_cursor.isNull(8)) {
              _tmpMyRank = null;
            } else {
              _tmpMyRank = _cursor.getInt(8);
            }
            final Integer _tmpSellersCount;
            if (_cursor.isNull(9)) {
              _tmpSellersCount = null;
            } else {
              _tmpSellersCount = _cursor.getInt(9);
            }
            final Long _tmpTheirPrice;
            if (_cursor.isNull(10)) {
              _tmpTheirPrice = null;
            } else {
              _tmpTheirPrice = _cursor.getLong(10);
            }
            final String _tmpTheirPriceText;
            if (_cursor.isNull(11)) {
              _tmpTheirPriceText = null;
            } else {
              _tmpTheirPriceText = _cursor.getString(11);
            }
            _item = new CompareRow(_tmpProductId,_tmpName,_tmpCategory,_tmpImageUrl,_tmpWebUrl,_tmpMyPrice,_tmpMyPriceText,_tmpLowestPrice,_tmpMyRank,_tmpSellersCount,_tmpTheirPrice,_tmpTheirPriceText);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits my shop's listings for products the competitor has no available listing for, by name. A
  // competitor listing that exists but is unavailable still counts as missing. The competitor
  // columns are typed NULLs, so the row shape matches observeCompare and CompareRow can be reused.
  @Override
  public Flow<List<CompareRow>> observeCompareOnlyMine(final long myShopId,
      final long competitorShopId) {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            p.id             AS productId,\n"
            + "            p.name           AS name,\n"
            + "            p.category       AS category,\n"
            + "            p.imageUrl       AS imageUrl,\n"
            + "            p.webUrl         AS webUrl,\n"
            + "            myL.price        AS myPrice,\n"
            + "            myL.priceText    AS myPriceText,\n"
            + "            myL.lowestPrice  AS lowestPrice,\n"
            + "            myL.rank         AS myRank,\n"
            + "            myL.sellersCount AS sellersCount,\n"
            + "            CAST(NULL AS INTEGER) AS theirPrice,\n"
            + "            CAST(NULL AS TEXT)    AS theirPriceText\n"
            + "        FROM listing myL\n"
            + "        INNER JOIN product p ON p.id = myL.productId\n"
            + "        WHERE myL.shopId = ?\n"
            + "          AND NOT EXISTS (\n"
            + "            SELECT 1 FROM listing t\n"
            + "            WHERE t.productId = myL.productId AND t.shopId = ? AND t.isAvailable = 1\n"
            + "          )\n"
            + "        ORDER BY p.name ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Here my shop's placeholder comes first in the SQL, so the bind order is the reverse of
    // observeCompare.
    _statement.bindLong(_argIndex, myShopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, competitorShopId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"listing","product"}, new Callable<List<CompareRow>>() {
      @Override
      public List<CompareRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CompareRow> _result = new ArrayList<CompareRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CompareRow _item;
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            final String _tmpCategory;
            if (_cursor.isNull(2)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(2);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(3)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(3);
            }
            final String _tmpWebUrl;
            if (_cursor.isNull(4)) {
              _tmpWebUrl = null;
            } else {
              _tmpWebUrl = _cursor.getString(4);
            }
            final Long _tmpMyPrice;
            if (_cursor.isNull(5)) {
              _tmpMyPrice = null;
            } else {
              _tmpMyPrice = _cursor.getLong(5);
            }
            final String _tmpMyPriceText;
            if (_cursor.isNull(6)) {
              _tmpMyPriceText = null;
            } else {
              _tmpMyPriceText = _cursor.getString(6);
            }
            final Long _tmpLowestPrice;
            if (_cursor.isNull(7)) {
              _tmpLowestPrice = null;
            } else {
              _tmpLowestPrice = _cursor.getLong(7);
            }
            final Integer _tmpMyRank;
            if (_cursor.isNull(8)) {
              _tmpMyRank = null;
            } else {
              _tmpMyRank = _cursor.getInt(8);
            }
            final Integer _tmpSellersCount;
            if (_cursor.isNull(9)) {
              _tmpSellersCount = null;
            } else {
              _tmpSellersCount = _cursor.getInt(9);
            }
            final Long _tmpTheirPrice;
            if (_cursor.isNull(10)) {
              _tmpTheirPrice = null;
            } else {
              _tmpTheirPrice = _cursor.getLong(10);
            }
            final String _tmpTheirPriceText;
            if (_cursor.isNull(11)) {
              _tmpTheirPriceText = null;
            } else {
              _tmpTheirPriceText = _cursor.getString(11);
            }
            _item = new CompareRow(_tmpProductId,_tmpName,_tmpCategory,_tmpImageUrl,_tmpWebUrl,_tmpMyPrice,_tmpMyPriceText,_tmpLowestPrice,_tmpMyRank,_tmpSellersCount,_tmpTheirPrice,_tmpTheirPriceText);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the competitor's available listings for products my shop has no listing for at all. A
  // listing of mine counts whatever its availability. My price, text and rank are typed NULLs,
  // while lowestPrice and sellersCount come from the competitor's own row.
  @Override
  public Flow<List<CompareRow>> observeCompareOnlyTheirs(final long myShopId,
      final long competitorShopId) {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            p.id              AS productId,\n"
            + "            p.name            AS name,\n"
            + "            p.category        AS category,\n"
            + "            p.imageUrl        AS imageUrl,\n"
            + "            p.webUrl          AS webUrl,\n"
            + "            CAST(NULL AS INTEGER) AS myPrice,\n"
            + "            CAST(NULL AS TEXT)    AS myPriceText,\n"
            + "            theirL.lowestPrice  AS lowestPrice,\n"
            + "            CAST(NULL AS INTEGER) AS myRank,\n"
            + "            theirL.sellersCount AS sellersCount,\n"
            + "            theirL.price      AS theirPrice,\n"
            + "            theirL.priceText  AS theirPriceText\n"
            + "        FROM listing theirL\n"
            + "        INNER JOIN product p ON p.id = theirL.productId\n"
            + "        WHERE theirL.shopId = ?\n"
            + "          AND theirL.isAvailable = 1\n"
            + "          AND NOT EXISTS (\n"
            + "            SELECT 1 FROM listing m\n"
            + "            WHERE m.productId = theirL.productId AND m.shopId = ?\n"
            + "          )\n"
            + "        ORDER BY p.name ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // competitorShopId fills the outer WHERE, which comes first in the SQL, and myShopId fills the
    // NOT EXISTS subquery.
    _statement.bindLong(_argIndex, competitorShopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, myShopId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"listing","product"}, new Callable<List<CompareRow>>() {
      @Override
      public List<CompareRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CompareRow> _result = new ArrayList<CompareRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CompareRow _item;
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            final String _tmpCategory;
            if (_cursor.isNull(2)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(2);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(3)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(3);
            }
            final String _tmpWebUrl;
            if (_cursor.isNull(4)) {
              _tmpWebUrl = null;
            } else {
              _tmpWebUrl = _cursor.getString(4);
            }
            final Long _tmpMyPrice;
            if (_cursor.isNull(5)) {
              _tmpMyPrice = null;
            } else {
              _tmpMyPrice = _cursor.getLong(5);
            }
            final String _tmpMyPriceText;
            if (_cursor.isNull(6)) {
              _tmpMyPriceText = null;
            } else {
              _tmpMyPriceText = _cursor.getString(6);
            }
            final Long _tmpLowestPrice;
            if (_cursor.isNull(7)) {
              _tmpLowestPrice = null;
            } else {
              _tmpLowestPrice = _cursor.getLong(7);
            }
            final Integer _tmpMyRank;
            if (_cursor.isNull(8)) {
              _tmpMyRank = null;
            } else {
              _tmpMyRank = _cursor.getInt(8);
            }
            final Integer _tmpSellersCount;
            if (_cursor.isNull(9)) {
              _tmpSellersCount = null;
            } else {
              _tmpSellersCount = _cursor.getInt(9);
            }
            final Long _tmpTheirPrice;
            if (_cursor.isNull(10)) {
              _tmpTheirPrice = null;
            } else {
              _tmpTheirPrice = _cursor.getLong(10);
            }
            final String _tmpTheirPriceText;
            if (_cursor.isNull(11)) {
              _tmpTheirPriceText = null;
            } else {
              _tmpTheirPriceText = _cursor.getString(11);
            }
            _item = new CompareRow(_tmpProductId,_tmpName,_tmpCategory,_tmpImageUrl,_tmpWebUrl,_tmpMyPrice,_tmpMyPriceText,_tmpLowestPrice,_tmpMyRank,_tmpSellersCount,_tmpTheirPrice,_tmpTheirPriceText);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // No Room type converters are needed: every bound and read value is a primitive, a boxed number,
  // a boolean or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
