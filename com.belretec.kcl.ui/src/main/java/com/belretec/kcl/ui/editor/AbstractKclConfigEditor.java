/*
 * Base form editor that keeps an open configuration file in step with the workspace. A resource
 * listener registered in the constructor walks each post-change delta and, when the watched config
 * file's modification time differs from the last saved time, asks whether to revert. During a
 * running command on a clean editor it reverts without asking. Closing or deleting the project
 * closes the editor, and a part and window listener refreshes the file on activation so outside
 * edits arrive as deltas. Subclasses supply the project, config path, saved date and revert, and
 * may enable a source page that exists only while the config file does.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.kcl.ui.KclTreeComponent;
import com.belretec.shell.core.commands.AbstractCommand;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.ide.FileStoreEditorInput;

public abstract class AbstractKclConfigEditor extends FormEditor implements IResourceChangeListener
{
	/**
	 * Null whenever no source page is shown; addSourcePage and removeSourcePage keep it matched to
	 * the editor's pages.
	 */
	protected KconfigSourcePage fSourcePage;
	
	protected boolean fIsInSave;

	/**
	 * PartListener that refreshes the edited file when this editor is activated.
	 */
	class MyPartListener implements IPartListener, IWindowListener
	{
		private AbstractKclConfigEditor fEditor;

		/**
		 * Set on activation and cleared on deactivation; handleActivation and windowActivated act
		 * only while it is this editor.
		 */
		private IWorkbenchPart fActivePart;

		public MyPartListener(AbstractKclConfigEditor editor)
		{
			fEditor = editor;
		}

		public void partActivated(IWorkbenchPart part)
		{
			fActivePart = part;
			handleActivation();
		}

		public void partBroughtToTop(IWorkbenchPart part)
		{
		}

		public void partClosed(IWorkbenchPart part)
		{
			// Undoes the resource listener registration made in the editor's constructor, then
			// lets the subclass persist its state.
			if (part instanceof AbstractKclConfigEditor && part == fEditor)
			{
				ResourcesPlugin.getWorkspace().removeResourceChangeListener(fEditor);
				fEditor.saveState();
			}
		}

		public void partDeactivated(IWorkbenchPart part)
		{
			// If we're being deactivated, clear the active part.
			fActivePart = null;
		}

		public void partOpened(IWorkbenchPart part)
		{
		}

		public void windowActivated(IWorkbenchWindow window)
		{
			if (fActivePart != null && fActivePart == AbstractKclConfigEditor.this)
			{
				// Activation events come before the become visible. Therefore we
				// need to
				// trigger the event asynchronously so that it occurs after the
				// editor
				// has been shown.
				window.getShell().getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						handleActivation();
					}
				});
			}
		}

		public void windowDeactivated(IWorkbenchWindow window)
		{
		}

		public void windowClosed(IWorkbenchWindow window)
		{
		}

		public void windowOpened(IWorkbenchWindow window)
		{
		}

		/**
		 * Refreshing a single file (depth zero) makes the workspace notice outside edits, which
		 * then reach processCurrentDelta as a change. Refresh failures are ignored.
		 */
		private void handleActivation()
		{
			if (fActivePart != null && fActivePart == AbstractKclConfigEditor.this)
			{
				IEditorInput input = fEditor.getEditorInput();
				if (input instanceof IFileEditorInput)
				{
					// The config file, not the Kconfig file of the input, is the one that
					// processCurrentDelta watches.
					IFile file = fEditor.getConfigFile() == null ? null : fEditor.getProject().getFile(fEditor.findFile(fEditor.getConfigFile()));
					// findFile turns the config path into a project-relative path, which getFile
					// needs.
					if (file != null)
					{
						try
						{
							file.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
						}
						catch (CoreException e)
						{
						}
					}
				}
				else if (input instanceof AbstractKclConfigEditorInput)
				{
					IFile file = ((AbstractKclConfigEditorInput) input).getFile();
					if (file != null)
					{
						try
						{
							file.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
						}
						catch (CoreException e)
						{
						}
					}
				}
			}
		}
	}

	private MyPartListener fPartListener;

	public AbstractKclConfigEditor()
	{
		// Registration starts at construction, before init, and lasts until partClosed sees this
		// editor close.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, 
				IResourceChangeEvent.POST_CHANGE |
				IResourceChangeEvent.PRE_CLOSE |
				IResourceChangeEvent.PRE_DELETE );
	}

	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException
	{
		super.init(site, editorInput);

		setPartName(editorInput.getName());
		
		fPartListener = new MyPartListener(this);
		// The same listener object serves both part and window events, so activating the window
		// while this editor is active also triggers a refresh.
		site.getWorkbenchWindow().getPartService().addPartListener(fPartListener);
		PlatformUI.getWorkbench().addWindowListener(fPartListener);
	}

	public void dispose()
	{
		// Null if the editor is disposed before init created the listener.
		if (fPartListener != null)
    	{
			getSite().getWorkbenchWindow().getPartService().removePartListener(fPartListener);
			PlatformUI.getWorkbench().removeWindowListener(fPartListener);
    	}

		super.dispose();
	}

	public void updateDirtyState()
	{
		// syncExec lets callers on any thread update the dirty marker; the caller blocks until the
		// UI thread has run it.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				AbstractKclConfigEditor.this.editorDirtyStateChanged();
			}
		});
	}
	
	public void resourceChanged(final IResourceChangeEvent event)
	{
		// Without a project nothing can be matched, so every event is ignored.
		if (getProject() == null)
			return;
		
		IResourceDelta delta = event.getDelta();
		boolean askForSave = true;
		switch (event.getType())
		{
		case IResourceChangeEvent.POST_CHANGE:
			// Only a root delta of kind CHANGED is walked; additions or removals at the root are
			// skipped.
			switch (delta.getKind())
			{
			case IResourceDelta.CHANGED:
			{
				traverseDelta(delta);
				break;
			}
			}
			break;
		// No break: a delete falls through to the close handling but closes the editor without
		// asking to save.
		case IResourceChangeEvent.PRE_DELETE:
			askForSave = false;
		case IResourceChangeEvent.PRE_CLOSE:
		{
			IResource res = event.getResource();
			if (res == null)
				return;
			
			if (res.getType() == IResource.PROJECT)
			{
				IProject project = (IProject) res;
				if (getProject().equals(project))
				{
					final boolean askForSaveFinal = askForSave;
					final IEditorPart editor = this;
					
					// The close runs on the UI thread while the notification waits, so the editor
					// is gone before the project is closed or deleted.
					Display.getDefault().syncExec(new Runnable()
					{
						public void run()
						{
							IWorkbenchPage page = getSite().getPage();
							page.closeEditor(editor, askForSaveFinal);
						}
					});
				}
			}
			break;
		}
		}

	}
	
	/**
	 * Depth-first walk: each delta is checked before its affected children.
	 */
	private void traverseDelta(IResourceDelta delta)
	{
		processCurrentDelta(delta);

		IResourceDelta[] children = delta.getAffectedChildren();
		for (int i = 0; i < children.length; i ++)
			traverseDelta(children[i]);
	}
	
	private void processCurrentDelta(IResourceDelta delta)
	{
		IResource res = delta.getResource();
		if (res == null)
			return;
		
		if (res.getType() == IResource.FILE)
		{
			final IFile file = (IFile) res;
			// Added or removed files are ignored; only content changes can prompt a reload.
			if (delta.getKind() != IResourceDelta.CHANGED)
				return;
			
			if (file.getProject().equals(getProject()) && getConfigFile() != null)
			{
				IPath relFilePath = findFile(getConfigFile());
				// The first segment (the project name) is dropped so the path compares with
				// findFile's result; e.g. /proj/cfg/.config becomes cfg/.config, matching both
				// segments of cfg/.config.
				IPath filePath = file.getFullPath().removeFirstSegments(1);
				if (filePath.matchingFirstSegments(relFilePath) == relFilePath.segmentCount() && file.getLocation() != null)
				{
					File f = file.getLocation().toFile();
					long date = f.lastModified();
					
					// A saved date of 0 skips the check; otherwise any difference between the
					// file's time and the saved time counts as an outside change.
					if (!fIsInSave && getLastSavedDate() != 0L && date != getLastSavedDate())
					{
						boolean askForReload = true;
						// While a command runs, a clean editor reloads silently; a dirty one still
						// asks, so unsaved edits are not dropped without consent.
						if (AbstractCommand.isExecuting())
						{
							if (!isDirty())
								askForReload = false;
						}
						final boolean askForReloadFinal = askForReload;
						
						Display.getDefault().syncExec(new Runnable()
						{
							public void run()
							{
								boolean reload = false;
								if (askForReloadFinal)
								{
									reload = MessageDialog.openQuestion(getSite().getShell(),
																		"File Changed",
																		"The file " + file.getFullPath().toString() +
																		" has been changed on the file system. Do you want to load the changes?\n");
								}
								else
									reload = true;
								
								if (reload)
								{
									// Passing false reloads without a second prompt;
									// checkForSourcePage then adds or removes the source page to
									// match the reloaded file.
									revert(false);
									checkForSourcePage();
								}
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * An absolute path loses the segments it shares with the project location; e.g.
	 * /ws/proj/cfg/.config with project at /ws/proj yields cfg/.config. A relative path is
	 * returned unchanged.
	 */
	public IPath findFile(String file)
	{
		IPath filePath = new Path(file);
		IPath relFile = filePath;
		
		if (filePath.isAbsolute())
		{
			int idx = getProject().getLocation().matchingFirstSegments(filePath);
			relFile = filePath.removeFirstSegments(idx);
		}
		
		return relFile;
	}
	
	public abstract IDialogSettings getSettingsSection();
	protected abstract void saveState();
	
	protected abstract String getSectionId();
	
	public abstract IProject getProject();
	
	public abstract String getConfigFile();
	
	public abstract void revert(boolean prompt);
	
	public abstract long getLastSavedDate();
	
	public abstract KclConfigRevertAction getRevertAction();
	
	public abstract void findOption();
	
	public abstract void registerMenuAction(IAction action);
	
	public abstract KclTreeComponent getKclTreeComponent();
	
	public abstract KclConfigSubmenuAction getKclConfigSubmenuAction();
	
	public int getActivePage()
	{
		return super.getActivePage();
	}
	
	public abstract boolean isKConfigPageVisible();
	
	public int getPageCount()
	{
		return super.getPageCount();
	}

	/**
	 * Clears the message the previous page left in the status line.
	 */
	protected void pageChange(int pageIndex)
	{
		clearStatusLine();
		super.pageChange(pageIndex);
	}
	
	public void setStatusLine(Image image, String msg)
	{
		IStatusLineManager manager = getEditorSite().getActionBars().getStatusLineManager();
		if (manager != null)
			manager.setMessage(image, msg);
	}
	
	public void clearStatusLine()
	{
		IStatusLineManager manager = getEditorSite().getActionBars().getStatusLineManager();
		if (manager != null)
			manager.setMessage(null);
	}
	
	protected void addPages()
    {
		checkForSourcePage();
    }
	
	public void doSave(IProgressMonitor monitor)
	{
		// When another page is active, the source page is reverted to what is on disk so its text
		// does not differ from the saved file.
		IFormPage item = getActivePageInstance();
		
		String id = item.getId();
		if (!id.equals("source"))
		{
			if (fSourcePage != null)
				fSourcePage.doRevertToSaved();
		}
		// The config file was written past the workspace; the refresh brings it in, and fIsInSave
		// keeps processCurrentDelta from offering to reload this editor's own save.
		fIsInSave = true;
		try
		{
			// Refresh failures are ignored; the flag is reset afterwards either way.
			getProject().getFile(findFile(getConfigFile())).refreshLocal(IResource.DEPTH_ZERO, monitor);
		}
		catch (CoreException e)
		{
		}
		fIsInSave = false;
		checkForSourcePage();
	}

	/**
	 * Writes the source page's text only when that page is active and its input can be modified.
	 */
	public void doSavePre(IProgressMonitor monitor)
	{
		IFormPage item = getActivePageInstance();
		
		String id = item.getId();
		if (id.equals("source"))
		{
			if (fSourcePage != null && fSourcePage.isEditorInputModifiable())
				fSourcePage.doSave(monitor);
		}
	}
	
	protected void addSourcePage(IEditorInput input)
	{
		// addSourcePage() returns false here, so subclasses must override it to get a source page
		// at all.
		if (addSourcePage())
		{
			if (fSourcePage == null)
			{
				fSourcePage = new KconfigSourcePage(this);
				try
				{
					// The page is created once and then only re-pointed by setInput on later
					// calls.
					addPage(fSourcePage, input);
				}
				catch (PartInitException e)
				{
					// The page is disposed and everything is set to null.
					fSourcePage = null;
				}
			}
			if (fSourcePage != null)
				fSourcePage.setInput(input);
		}
	}
	
	protected void removeSourcePage()
	{
		// Subject to the same override check as adding, so a subclass without source pages never
		// removes one.
		if (addSourcePage() && fSourcePage != null)
		{
			removePage(fSourcePage.getIndex());
			fSourcePage = null;
		}
	}
	
	/**
	 * Adds the page while the config file exists on disk and removes it otherwise.
	 */
	protected void checkForSourcePage()
	{
		IEditorInput input = getSourcePageInput();
		if (input == null)
			removeSourcePage();
		else
			addSourcePage(input);
	}
	
	protected IEditorInput getSourcePageInput()
	{
		IEditorInput input = null;
		String configFile = getConfigFile();
		if (configFile != null)
		{
			// A relative config name is resolved by java.io.File against the JVM working
			// directory, not the project.
			File file = new File(configFile);
			if (file.exists())
				input = getLocalEditorInput(file.getAbsolutePath());
		}
		return input;
	}
	
	private IEditorInput getLocalEditorInput(String file)
    {
    	File f;
    	
    	if (file != null)
    	{
    		f = new File(file);
    		// Returns null for a missing file, which leads checkForSourcePage to remove the source
    		// page.
    		if (f.exists())
    			return new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(f));
    	}
    	
    	return null;
    }
	
	protected boolean isSourcePageEditable()
	{
		return false;
	}
	
	protected boolean addSourcePage()
	{
		return false;
	}
}
