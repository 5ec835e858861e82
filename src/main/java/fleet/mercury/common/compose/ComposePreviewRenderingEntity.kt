/*
 * Declares a preview-rendering entity with two transient attributes: the preview to render and the
 * image size to render it at. Each attribute is exposed as a delegated read-only property.
 */
package fleet.mercury.common.compose

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.mercury.protocol.compose.ImageDimensions
import fleet.mercury.protocol.compose.PreviewTargetInfo

data class ComposePreviewRenderingEntity(override val eid: Int) : Entity {
  companion object : EntityType<ComposePreviewRenderingEntity>(ComposePreviewRenderingEntity::class, ::ComposePreviewRenderingEntity) {
    val targetInfoAttr = requiredTransient("targetInfo")
    val imageDimensionsAttr = requiredTransient("imageDimensions")
  }

  /**
   * Both properties are nullable, so readers must cope with an attribute that has not been set
   * yet.
   */
  val targetInfo: PreviewTargetInfo? by targetInfoAttr
  val imageDimensions: ImageDimensions? by imageDimensionsAttr
}
