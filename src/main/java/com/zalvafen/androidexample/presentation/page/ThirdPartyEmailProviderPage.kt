/*
 * Shows a scrollable list of email providers that a user can pick to add an account. The route
 * fixes seven provider entries and passes them to the page. The page puts a title bar with a back
 * action above the list. The list draws one tappable card per entry. Each card gets its name,
 * domain and icon from its entry and calls that entry's click callback when tapped. Text comes
 * from LanguageManager keys, so the strings are looked up at composition time.
 */
package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar

/**
 * Only onBack and onOtherEmailClick must be given; every other provider callback defaults to an
 * empty lambda, so tapping that card does nothing unless the caller supplies one.
 */
@Composable
fun ThirdPartyEmailProviderRoute(
    onBack: () -> Unit,
    onGmailClick: () -> Unit = {},
    onWeComClick: () -> Unit = {},
    onEmail163Click: () -> Unit = {},
    onQqClick: () -> Unit = {},
    onOutlookClick: () -> Unit = {},
    onEmail126Click: () -> Unit = {},
    onOtherEmailClick: () -> Unit,
) {
    // The list order here is the on-screen order, top to bottom. It differs from the parameter
    // order: WeCom comes first and Gmail fourth. Each model takes, in order, a name key, a domain
    // key, an icon asset name and the click callback.
    ThirdPartyEmailProviderPage(
        providers = listOf(
            ThirdPartyEmailProviderUiModel(
                "provider.wecom",
                "provider.domain.wecom",
                "provider_add_wecom.png",
                onWeComClick,
            ),
            ThirdPartyEmailProviderUiModel(
                "provider.email163",
                "provider.domain.email163",
                "provider_add_163.png",
                onEmail163Click,
            ),
            ThirdPartyEmailProviderUiModel(
                "provider.qq",
                "provider.domain.qq",
                "provider_add_qq.png",
                onQqClick,
            ),
            ThirdPartyEmailProviderUiModel(
                "provider.gmail",
                "provider.domain.gmail",
                "provider_add_gmail.png",
                onGmailClick,
            ),
            ThirdPartyEmailProviderUiModel(
                "provider.outlook",
                "provider.domain.outlook",
                "provider_add_outlook.png",
                onOutlookClick,
            ),
            ThirdPartyEmailProviderUiModel(
                "provider.email126",
                "provider.domain.email126",
                "provider_add_126.png",
                onEmail126Click,
            ),
            ThirdPartyEmailProviderUiModel(
                "provider.other_email",
                null,
                "provider_add_other.png",
                onOtherEmailClick,
            ),
        ),
        onBack = onBack,
    )
}

/**
 * Lays out the title bar and provider list on a full-screen background.
 */
@Composable
private fun ThirdPartyEmailProviderPage(
    providers: List<ThirdPartyEmailProviderUiModel>,
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the screen width only up to
        // 560dp. On wider screens it stays centred at the top.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .fillMaxHeight(),
        ) {
            PageTitleBar(
                title = LanguageManager.text("settings.add_account_title"),
                onBack = onBack,
            )
            // weight(1f) gives the list all height left under the title bar. Only the list
            // scrolls, so the title stays in place.
            ThirdPartyEmailProviderList(
                providers = providers,
                modifier = Modifier
                    .weight(1f)
            )
        }
    }
}

@Composable
private fun ThirdPartyEmailProviderList(
    providers: List<ThirdPartyEmailProviderUiModel>,
    modifier: Modifier = Modifier,
) {
    // The padding sits inside verticalScroll, so it scrolls with the cards instead of staying
    // fixed at the edges.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 17.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        providers.forEachIndexed { index, value ->
            ThirdPartyEmailProviderCard(value)
            // Puts a gap only between cards, never after the last one. For seven entries that is
            // six 12dp gaps. Content height is then 7×72 + 6×12 = 576dp, plus 33dp of vertical
            // padding.
            if (index < providers.lastIndex) {
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Card modifiers are order-sensitive. shadow comes before clip so the shadow draws outside the
 * rounded clip. clickable comes after clip so the touch ripple keeps the rounded shape. padding
 * comes last so the whole 72dp card, padding included, responds to taps.
 */
@Composable
private fun ThirdPartyEmailProviderCard(provider: ThirdPartyEmailProviderUiModel) {
    val cardShape = RoundedCornerShape(22.dp)
    // A fixed 72dp height minus 16dp padding on top and bottom leaves 40dp inside. That matches
    // the icon size and fits the two 17sp text lines plus the 4dp gap, 38 in total.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .shadow(elevation = 1.dp, shape = cardShape)
            .clip(cardShape)
            .background(colorResource(R.color.c_f8f9fa))
            .border(width = 1.dp, color = colorResource(R.color.c_eaecf0), shape = cardShape)
            .clickable { provider.onClick() }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AssetImage(
            imageName = provider.iconName,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column all width left between the icon and the arrow. Long
        // text is cut with an ellipsis instead of pushing the arrow off the card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = LanguageManager.text(provider.nameKey),
                color = colorResource(R.color.c_1f2937),
                fontSize = 14.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Entries with a null domain key, such as the "other email" entry, show only the name
            // line.
            provider.domainKey?.let { domainKey ->
                Text(
                    text = LanguageManager.text(domainKey),
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 14.sp,
                    lineHeight = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        // This trailing arrow is the same for every card and does not depend on the provider.
        AssetImage(
            imageName = "provider_add_arrow.png",
            contentDescription = null,
            modifier = Modifier.size(width = 8.dp, height = 12.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
