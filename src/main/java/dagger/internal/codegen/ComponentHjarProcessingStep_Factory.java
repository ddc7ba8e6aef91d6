/*
 * Builds ComponentHjarProcessingStep objects from nine providers. The providers are stored once
 * and never changed. Each get() asks every provider for a value, in constructor order, and passes
 * the results to newInstance, which calls the step's constructor, so each call returns a new step.
 * The static create method offers the same setup as the public constructor.
 */
package dagger.internal.codegen;

import dagger.internal.Factory;
import dagger.internal.codegen.binding.ComponentDescriptorFactory;
import dagger.internal.codegen.kotlin.KotlinMetadataUtil;
import dagger.internal.codegen.langmodel.DaggerElements;
import dagger.internal.codegen.langmodel.DaggerTypes;
import dagger.internal.codegen.validation.ComponentCreatorValidator;
import dagger.internal.codegen.validation.ComponentValidator;

import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.inject.Provider;
import javax.lang.model.SourceVersion;

public final class ComponentHjarProcessingStep_Factory implements Factory<ComponentHjarProcessingStep> {
  /**
   * The providers are kept rather than resolved here, so no dependency is fetched until get()
   * runs, and each get() fetches them again.
   */
  private final Provider<SourceVersion> sourceVersionProvider;

  private final Provider<DaggerElements> elementsProvider;

  private final Provider<DaggerTypes> typesProvider;

  private final Provider<Filer> filerProvider;

  private final Provider<Messager> messagerProvider;

  private final Provider<ComponentValidator> componentValidatorProvider;

  private final Provider<ComponentCreatorValidator> creatorValidatorProvider;

  private final Provider<ComponentDescriptorFactory> componentDescriptorFactoryProvider;

  private final Provider<KotlinMetadataUtil> metadataUtilProvider;

  public ComponentHjarProcessingStep_Factory(
      Provider<SourceVersion> sourceVersionProvider, Provider<DaggerElements> elementsProvider,
      Provider<DaggerTypes> typesProvider, Provider<Filer> filerProvider,
      Provider<Messager> messagerProvider, Provider<ComponentValidator> componentValidatorProvider,
      Provider<ComponentCreatorValidator> creatorValidatorProvider,
      Provider<ComponentDescriptorFactory> componentDescriptorFactoryProvider,
      Provider<KotlinMetadataUtil> metadataUtilProvider) {
    // The constructor only stores references and checks nothing, so a null provider shows up later
    // as a failure inside get().
    this.sourceVersionProvider = sourceVersionProvider;
    this.elementsProvider = elementsProvider;
    this.typesProvider = typesProvider;
    this.filerProvider = filerProvider;
    this.messagerProvider = messagerProvider;
    this.componentValidatorProvider = componentValidatorProvider;
    this.creatorValidatorProvider = creatorValidatorProvider;
    this.componentDescriptorFactoryProvider = componentDescriptorFactoryProvider;
    this.metadataUtilProvider = metadataUtilProvider;
  }

  @Override
  public ComponentHjarProcessingStep get() {
    // Every provider is called before any step is built, so if one provider throws, get() fails
    // without creating a step. The nine values are passed in exactly the order newInstance
    // declares its parameters.
    return newInstance(sourceVersionProvider.get(), elementsProvider.get(), typesProvider.get(), filerProvider.get(), messagerProvider.get(), componentValidatorProvider.get(), creatorValidatorProvider.get(), componentDescriptorFactoryProvider.get(), metadataUtilProvider.get());
  }

  /**
   * Same as calling the constructor directly; it does no caching, so two calls give two factories
   * sharing the same providers.
   */
  public static ComponentHjarProcessingStep_Factory create(
      Provider<SourceVersion> sourceVersionProvider, Provider<DaggerElements> elementsProvider,
      Provider<DaggerTypes> typesProvider, Provider<Filer> filerProvider,
      Provider<Messager> messagerProvider, Provider<ComponentValidator> componentValidatorProvider,
      Provider<ComponentCreatorValidator> creatorValidatorProvider,
      Provider<ComponentDescriptorFactory> componentDescriptorFactoryProvider,
      Provider<KotlinMetadataUtil> metadataUtilProvider) {
    return new ComponentHjarProcessingStep_Factory(sourceVersionProvider, elementsProvider, typesProvider, filerProvider, messagerProvider, componentValidatorProvider, creatorValidatorProvider, componentDescriptorFactoryProvider, metadataUtilProvider);
  }

  /**
   * Lets a caller that already holds the nine values build a step without providers; each argument
   * goes unchanged into the matching constructor parameter.
   */
  public static ComponentHjarProcessingStep newInstance(SourceVersion sourceVersion,
      DaggerElements elements, DaggerTypes types, Filer filer, Messager messager,
      ComponentValidator componentValidator, ComponentCreatorValidator creatorValidator,
      ComponentDescriptorFactory componentDescriptorFactory, KotlinMetadataUtil metadataUtil) {
    return new ComponentHjarProcessingStep(sourceVersion, elements, types, filer, messager, componentValidator, creatorValidator, componentDescriptorFactory, metadataUtil);
  }
}
