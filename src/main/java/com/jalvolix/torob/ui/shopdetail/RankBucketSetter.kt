package com.jalvolix.torob.ui.shopdetail

/** Rank filter action that sets the selected bucket on the view model. */
internal class RankBucketSetter(
    private val viewModel: ShopDetailViewModel,
) : (RankBucket) -> Unit {
    override fun invoke(rankBucket: RankBucket) {
        // The bucket is forwarded as given, with no check here.
        viewModel.setRankBucket(rankBucket)
    }
}
